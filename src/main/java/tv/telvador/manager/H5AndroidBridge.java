/*
 * Exposes methods to JavaScript in a WebView through @JavascriptInterface. A page can read device
 * facts, store and read string preferences, send data requests, record key presses, start an
 * order, open WeChat login and clear the WebView cache. The public annotated methods are thin
 * entry points that hand off to private helpers or to SplashActivity, AccountAPI and utility
 * classes. WebView calls them on a background thread, not the UI thread, so finish, saveKey and
 * setBgView post their work to mFrameLayout to run on the main thread.
 */
package tv.telvador.manager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.gcssloop.logger.Logger;

import tv.telvador.SplashActivity;
import tv.telvador.api.AccountAPI;
import tv.telvador.service.HtmlService;
import tv.telvador.utils.CacheUtils;
import tv.telvador.utils.ConfigUtils;
import tv.telvador.utils.DeviceUtils;
import tv.telvador.utils.UploadUtils;

public class H5AndroidBridge {
    private SplashActivity mActivity;
    /**
     * Used only for post, as a way to run work on the main thread.
     */
    private FrameLayout mFrameLayout;
    private String deviceId;
    private UploadUtils mUploadUtils;
    private KeyDownManager mKeyDownManager;
    private AccountAPI mAccountAPI;

    public H5AndroidBridge(FrameLayout frameLayout, SplashActivity activity, AccountAPI accountAPI) {
        mFrameLayout = frameLayout;
        mActivity = activity;
        // The device id is read once here and returned as is by getDeviceId.
        deviceId = DeviceUtils.getDeviceId(activity);
        mKeyDownManager = new KeyDownManager();
        mAccountAPI = accountAPI;
    }

    private void saveKeyValue(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.apply();
    }

    private String getKeyValue(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // A missing key returns "unknown", so the page cannot tell an absent key from a stored
        // value "unknown".
        return prefs.getString(key, "unknown");
    }

    private void uploadDatac(String url, String method, String data, Boolean isEncode, String signature) {
        Logger.i("uploadDatac："+method);
        // A new UploadUtils is created on each call and kept in the field.
        mUploadUtils = new UploadUtils();
        if (method != null) {
            // Uppercasing lets "post" or "get" match. A null method, or any method other than POST
            // or GET, sends nothing.
            method = method.toUpperCase();
        }
        if ("POST".equals(method)) {
            // POST sends the data and signature. GET sends only the URL.
            mUploadUtils.postJsonRequest(url, data, mActivity, signature);
        } else if ("GET".equals(method)) {
            mUploadUtils.getRequest(url);
        }
    }

    private void initServer(String[] keys, String[] values) {
        Logger.i("initServer");
        Intent intent = new Intent(mActivity, HtmlService.class);
        // Keys and values are paired by index, so values must be at least as long as keys or the
        // loop throws.
        for (int i = 0; i < keys.length; i++) {
            intent.putExtra(keys[i], values[i]);
        }
        mActivity.startService(intent);
    }

    private void saveKeyDown(String keyCode) {
        Logger.i("saveKeyDown");
        if (mKeyDownManager != null)
            mKeyDownManager.recordKey(keyCode);
    }

    private String getConfig(String key) {
        Logger.i("getConfig:" + key);
        // Only the key "mac" is recognised; any other key gives an empty string.
        if ("mac".equals(key)) {
            String macAddress = ConfigUtils.getMacAddress(mActivity);
            Logger.i("MacAddress:" + macAddress);
            return macAddress;
        } else {
            return "";
        }
    }

    /**
     * 对外提供App的版本
     *
     * @return string--app的版本信息
     */
    private String getVersionCode() {
        // Joins app version and channel id with a dot, so version "1.2" and channel "7" give
        // "1.2.7".
        return ConfigUtils.provideAppVersion(mActivity) + "." + ConfigUtils.provideChannelId(mActivity);
    }

    private void clearAppCache() {
        CacheUtils cacheUtils = new CacheUtils(mActivity);
        cacheUtils.clearWebViewCache();
    }

    @JavascriptInterface
    public void finish() {
        // Exiting runs on the main thread through the frame layout's message queue.
        mFrameLayout.post(() -> {
            mActivity.exitApp();
        });
    }

    @JavascriptInterface
    public String getDeviceModel() {
        String model = Build.MODEL;
        Logger.i("model:" + model);
        return model;
    }

    @JavascriptInterface
    public String getDeviceId() {
        return deviceId;
    }

    @JavascriptInterface
    public String getConfigValue(String key) {
        return getConfig(key);
    }

    @JavascriptInterface
    public void saveKey(final String key, final String value) {
        Logger.i("saveKey:" + key + "===" + value);
        // The write is posted, so a getValue made right after saveKey may still read the old
        // value.
        mFrameLayout.post(() -> saveKeyValue(key, value));
    }

    @JavascriptInterface
    public String getValue(final String key) {
        Logger.i("getKeyValue:" + key);
        // Read directly on the bridge thread and returned synchronously to JavaScript.
        final String value = getKeyValue(key);
        Logger.i("Value:" + value);
        return value;
    }

    @JavascriptInterface
    public void setBgView(final String contentType) {
        Logger.i("setBgView");
        mFrameLayout.post(() -> {
            mActivity.setBgView(contentType);
        });
    }

    @JavascriptInterface
    public void datac(String url, String method, String data, Boolean isEncode, String signature) {
        Logger.i("datac");
        // Runs on the JavaScript bridge thread, not posted, so UploadUtils is started from that
        // thread.
        uploadDatac(url, method, data, isEncode, signature);
    }

    @JavascriptInterface
    public String getVersion() {
        Logger.i("getVersion");
        String value = getVersionCode();
        Logger.i("value:" + value);
        return value;
    }

    @JavascriptInterface
    public String getUserId() {
        Logger.i("getUserId");
        // Always "unknown".
        return "unknown";
    }

    @JavascriptInterface
    public void saveKeyEvent(String keyCode) {
        Logger.i("keyCode:" + keyCode);
        saveKeyDown(keyCode);
    }

    @JavascriptInterface
    public void toOrder(String productType, String productCode, String productChannel) {
        Logger.i("setId: " + productCode + ", tariffPackagesId: " + productChannel);
        // Does nothing when no AccountAPI was given to the constructor.
        if (mAccountAPI != null) {
            mAccountAPI.gotoOrder(productType, productCode, productChannel);
        }
    }

    @JavascriptInterface
    public void weChatLogin() {
        Logger.i("weChatLogin");
        if (mActivity != null) {
            // Called on the JavaScript bridge thread, without going through mFrameLayout.post.
            mActivity.showWeChatLogin();
        }
    }

    @JavascriptInterface
    public void clearCache() {
        Logger.i("clearCache");
        // Clears only the WebView cache, through CacheUtils.
        clearAppCache();
    }

    @JavascriptInterface
    public String getAreaCode(){
        // Always "unknown".
        return "unknown";
    }
}
