/*
 * Uploads a KeyInfo record to the video API and logs the outcome. Each call to upload builds a new
 * Retrofit client and DataService. It then fires the request on an io thread. Nothing is returned,
 * so the caller cannot learn whether the upload succeeded.
 */
package tv.telvador.api;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.Gson;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.telvador.bean.KeyInfo;
import tv.telvador.bean.Result;
import tv.telvador.database.DataService;

public class KeyInfoAPI {

    private static final String TAG = "KeyInfoAPI";

    @SuppressLint("CheckResult")
    public void upload(KeyInfo keyInfo) {

        // A new OkHttpClient and Retrofit are built on every call rather than reused.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://ott-api.example/mctv-video-android-api/v4/")
                .client(new OkHttpClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        DataService dataService = retrofit.create(DataService.class);

        // Subscribes immediately and drops the Disposable. The response and any error only go to
        // logcat.
        dataService.uploadKeyInfo(keyInfo)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Result<Integer>>() {
                    @Override
                    public void accept(Result<Integer> result) {
                        Log.i(TAG, "integerResult:" + result);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Log.e(TAG, "upload: " + throwable);
                    }
                });
    }
}
