/*
 * Checks the server for a newer app version, downloads the APK into the cache directory, verifies
 * it by MD5 and publishes the result through LiveData. getUpgradeInfo builds a version string and
 * fetches UpgradeInfo through getUpgradeInfoImpl. It then drops answers that need no update and
 * calls downloadVersion, which uses provideCacheDir and getFileMd5. The copy it posts carries a
 * local file path in place of the remote url. The LiveData is created once per instance. If no
 * update is needed or any step fails, it never receives a value.
 */
package tv.telvador.api;

import android.annotation.SuppressLint;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import com.gcssloop.logger.Logger;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.telvador.bean.Result;
import tv.telvador.bean.UpgradeInfo;
import tv.telvador.database.DataService;
import tv.telvador.utils.ConfigUtils;

public class UpgradeAPI {
    private Context mContext;
    private static final String APP_ID = "YOUR_APP_ID";

    /**
     * Prefix joined to the relative url from the server when the APK is downloaded.
     */
    private static final String VERSION_HOST = "https://s.moguupd.com/files/";

    private MutableLiveData<UpgradeInfo> mUpgradeInfoData;

    public UpgradeAPI(Context context) {
        this.mContext = context;
    }

    @SuppressLint("CheckResult")
    public LiveData<UpgradeInfo> getUpgradeInfo() {
        String appVersion = ConfigUtils.provideAppVersion(mContext);
        String channelId = ConfigUtils.provideChannelId(mContext);
        String version = appVersion + "." + channelId;
        Logger.d("channelId: " + channelId);

        // The request is started only on the first call. Later calls return the same LiveData
        // without a new request.
        if (mUpgradeInfoData == null) {
            mUpgradeInfoData = new MutableLiveData<>();
            // observeOn(io) keeps the filter and the blocking download in map off the main thread.
            getUpgradeInfoImpl(version)
                    .observeOn(Schedulers.io())
                    .filter(new Predicate<UpgradeInfo>() {
                        @Override
                        public boolean test(UpgradeInfo upgradeInfo) {
                            return upgradeInfo.isNeedUpdate();
                        }
                    })
                    .map(new Function<UpgradeInfo, UpgradeInfo>() {
                        @Override
                        public UpgradeInfo apply(UpgradeInfo upgradeInfo) throws Exception {
                            UpgradeInfo upgradeInfoResult=new UpgradeInfo();
                            String latestVersion=upgradeInfo.getLatestVersion();
                            latestVersion= latestVersion.substring(0, latestVersion.lastIndexOf("."));
                            upgradeInfoResult.setLatestVersion(latestVersion);
                            upgradeInfoResult.setForceUpdate(upgradeInfo.isForceUpdate());
                            upgradeInfoResult.setDescription(upgradeInfo.getDescription());

                            // The original upgradeInfo is passed in, so the APK file name uses the
                            // untrimmed version. The url becomes a local absolute path, and a
                            // download failure throws here.
                            upgradeInfoResult.setUrl(downloadVersion(upgradeInfo));
                            return upgradeInfoResult;
                        }
                    })
                    .subscribe(new Consumer<UpgradeInfo>() {
                        @Override
                        public void accept(UpgradeInfo upgradeInfo) {
                            // postValue is used because this runs on a background thread.
                            mUpgradeInfoData.postValue(upgradeInfo);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    });
        }
        return mUpgradeInfoData;
    }

    private Observable<UpgradeInfo> getUpgradeInfoImpl(String version) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://ott-api.example/mctv-video-android-api/v4/")
                .client(new OkHttpClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        DataService dataService = retrofit.create(DataService.class);

        return dataService.getUpgradeInfo(APP_ID, version)
                .map(new Function<Result<UpgradeInfo>, UpgradeInfo>() {
                    @Override
                    public UpgradeInfo apply(@NonNull Result<UpgradeInfo> upgradeInfoResult) {
                        return upgradeInfoResult.getContent();
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Prefers external cache storage and falls back to internal cache when getExternalCacheDir
     * returns null, e.g. when external storage is unavailable.
     */
    private File provideCacheDir(Context context) {
        File cacheDir = context.getExternalCacheDir();
        Logger.i("CacheDir:" + cacheDir);
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }

    private String downloadVersion(UpgradeInfo upgradeInfoResult) throws IOException, NoSuchAlgorithmException {
        File cacheDir = provideCacheDir(mContext);
        File target = new File(cacheDir, upgradeInfoResult.getLatestVersion() + ".apk");
        // An APK already cached with a matching MD5 is reused without downloading. On a mismatch
        // it is overwritten below.
        if (target.exists()) {
            String md5 = getFileMd5(target);
            if (md5.equalsIgnoreCase(upgradeInfoResult.getMd5())) {
                return target.getAbsolutePath();
            }
        }
        Request request = new Request.Builder()
                .url(VERSION_HOST + upgradeInfoResult.getUrl())
                .get()
                .build();

        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);

        // execute is synchronous and blocks the calling thread, which here is an io thread.
        Response response = call.execute();
        // A missing length (-1) or an empty body skips the download and ends in the IOException
        // below.
        if (response.isSuccessful() && response.body().contentLength() > 0) {
            BufferedSource source = response.body().source();
            BufferedSink sink = Okio.buffer(Okio.sink(target));
            byte[] buffer = new byte[2048];
            int len;
            try {
                while ((len = source.read(buffer)) != -1) {
                    sink.write(buffer, 0, len);
                    // emit pushes each chunk through to the file as it is read.
                    sink.emit();
                }
                sink.flush();
            } finally {
                sink.close();
                source.close();
            }

            String md5 = getFileMd5(target);
            // After the write the MD5 is checked again. A mismatch deletes the file, so a corrupt
            // APK is never reused.
            if (md5.equalsIgnoreCase(upgradeInfoResult.getMd5())) {
                return target.getAbsolutePath();
            }
            target.delete();
        }
        response.close();
        // Reached whenever no verified path was returned. The exception is caught by the Rx error
        // consumer.
        throw new IOException("can not get latest version apk.");
    }

    /**
     * Streams the file 1 KB at a time into MD5 and returns the digest as lowercase hex. The
     * callers compare with equalsIgnoreCase, so the case of the server's hash does not matter.
     */
    private String getFileMd5(File file) throws NoSuchAlgorithmException, IOException {
        BufferedSource source = Okio.buffer(Okio.source(file));

        MessageDigest messageDigest = MessageDigest.getInstance("MD5");

        byte[] bytes = new byte[1024];
        int len;
        while ((len = source.read(bytes)) != -1) {
            messageDigest.update(bytes, 0, len);
        }

        source.close();

        return ByteString.of(messageDigest.digest()).hex();
    }
}
