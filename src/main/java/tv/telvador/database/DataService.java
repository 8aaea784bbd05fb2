/*
 * Retrofit declaration of the backend calls: each method maps to one relative path. The two form
 * POSTs send @Field pairs, the GETs send @Query parameters, and the key upload sends a @Body.
 * Every call returns an RxJava Observable of a Result envelope around its typed content, and the
 * base URL is set by whichever API class builds the service.
 */
package tv.telvador.database;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import tv.telvador.bean.AccountInfo;
import tv.telvador.bean.DbOrderReturnInfo;
import tv.telvador.bean.KeyInfo;
import tv.telvador.bean.Result;
import tv.telvador.bean.UpgradeInfo;

/**
 * The backend's calls: the first four under the music API (AccountAPI), the last two under the
 * OTT API (KeyInfoAPI, UpgradeAPI).
 */
public interface DataService {

    /**
     * Form-encoded, so the four values go out as name=value pairs; the tests recognise this call
     * by a path ending in device/register.
     */
    @FormUrlEncoded
    @POST("device/register")
    Observable<Result<Integer>> postDeviceId(@Field("deviceId") String deviceId, @Field("channelId") String channelId,
                                             @Field("model") String model, @Field("sysVersion") String sysVersion);

    @GET("order/info")
    Observable<Result<DbOrderReturnInfo>> getOrderInfo(@Query("dbCode") String dbCode, @Query("pid") String pid,
                                                       @Query("ticket") String ticket);

    @GET("wechat/ticket")
    Observable<Result<String>> getWeChatTicket();

    @FormUrlEncoded
    @POST("wechat/login")
    Observable<Result<AccountInfo>> postWeChatAuthCode(@Field("code") String authCode, @Field("deviceId") String deviceId);

    /**
     * Not form-encoded: Retrofit's converter turns the KeyInfo object into the request body, which
     * the tests read back as JSON with userId, pressKeys, beginTime and endTime.
     */
    @POST("keyinfo/upload")
    Observable<Result<Integer>> uploadKeyInfo(@Body KeyInfo keyInfo);

    /**
     * Queried by app id and the running version; the reply decides whether the upgrade dialog
     * appears.
     */
    @GET("upgrade/info")
    Observable<Result<UpgradeInfo>> getUpgradeInfo(@Query("appId") String appId, @Query("version") String version);
}
