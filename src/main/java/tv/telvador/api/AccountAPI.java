/*
 * Wraps the music-service Retrofit interface for device registration, order placement and WeChat
 * login. The constructor stores the device, channel and system-version strings, creates the
 * OrderManager and builds one DataService that every method shares. postDeviceId and gotoOrder
 * subscribe themselves and only log errors. The other methods return Observables that run on the
 * io scheduler and do nothing until the caller subscribes.
 */
package tv.telvador.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;

import com.gcssloop.logger.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.telvador.bean.AccountInfo;
import tv.telvador.bean.DbOrderReturnInfo;
import tv.telvador.bean.Result;
import tv.telvador.database.DataService;
import tv.telvador.manager.OrderManager;

public class AccountAPI {
    private DataService dataService;
    private OrderManager mOrderManager;
    private String mDeviceId;
    private String mChannelId;
    private String mSysVersion;


    public AccountAPI(Activity activity,String deviceId, String channelId,String sysVersion) {
        mDeviceId = deviceId;
        mChannelId = channelId;
        mSysVersion=sysVersion;
        Logger.i("deviceId:" + deviceId + ", channelId:" + channelId);
        Logger.i("sysVersion:" + sysVersion);

       // The OrderManager is bound to the given Activity and channel, so gotoOrder opens its order
       // flow from that Activity.
       mOrderManager = new OrderManager(activity,mChannelId);

        // The Gson converter turns response JSON into the bean classes, and the RxJava2 adapter
        // lets DataService methods return Observables.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://music-api.example/mcjy-future-music-api/")
                .client(new OkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        dataService = retrofit.create(DataService.class);
    }

    @SuppressLint("CheckResult")
    public void postDeviceId(){
        Logger.i("postDeviceId");
        String model = Build.MODEL;
        Logger.i("model:" + model);
        // Sends the device model from Build.MODEL along with the stored ids. The subscription is
        // not kept, so it cannot be cancelled, and errors are only logged.
        dataService.postDeviceId(mDeviceId,mChannelId, model,mSysVersion)

                .subscribeOn(Schedulers.io())
                .subscribe((result) -> {
                    Logger.i("integerResult:" + result.getResult());
                }, throwable -> Logger.e("postDeviceId: " + throwable));
    }

    /**
     * The map unwraps the Result envelope. Because subscribeOn applies upstream, both the request
     * and the map run on an io thread.
     */
    public Observable<DbOrderReturnInfo> getOrderInfo(String dbCode, String pid, String ticket) {
        return dataService.getOrderInfo(dbCode, pid, ticket)
                .map(dbOrderReturnInfoResult -> {
                    Logger.i("DbOrderReturnInfo:" + dbOrderReturnInfoResult.toString());
                    return dbOrderReturnInfoResult.getContent();
                })
                .subscribeOn(Schedulers.io());
    }
    @SuppressLint("CheckResult")
    public void gotoOrder(String dbCode, String pid, String ticket) {

        // observeOn switches to the main thread so that OrderManager.toOrder runs on the UI
        // thread. Every order field except Pchannel is passed on, and a failed request is only
        // logged.
        getOrderInfo(dbCode, pid, ticket).observeOn(AndroidSchedulers.mainThread())
                .subscribe(dbOrderReturnInfo -> mOrderManager.toOrder(dbOrderReturnInfo.getPID(), dbOrderReturnInfo.getPname(),
                        dbOrderReturnInfo.getPprice(),
                        dbOrderReturnInfo.getPdesc(),
                        dbOrderReturnInfo.getOrder(),
                        dbOrderReturnInfo.getExtra(),
                        dbOrderReturnInfo.getIsContract())
                        ,
                throwable -> {
                    Logger.i("Throwable: "+throwable);
                });

    }

    /**
     * Emits just the content of the Result. The caller must subscribe and pick its own observe
     * thread.
     */
    public Observable<String> getWeChatTicket() {
        return dataService.getWeChatTicket()
                .map(Result::getContent)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Exchanges a WeChat auth code and device id for the AccountInfo in the Result content.
     */
    public Observable<AccountInfo> weChatCodeLogin(String authCode, String deviceId) {
        return dataService.postWeChatAuthCode(authCode, deviceId)
                .map(Result::getContent)
                .subscribeOn(Schedulers.io());
    }


}
