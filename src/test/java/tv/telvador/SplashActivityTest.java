/*
 * Drives the whole app under Robolectric, starting from its launch activity. Each test starts the
 * app and takes one of the JavaScript interfaces the activity registered on its WebView. It calls
 * that interface the way the page would, then drains the main looper so that work posted to the UI
 * thread has run before the asserts. The checks cover the loaded page and the device registration
 * the server records, the daily splash ad timed through a swapped RxJava computation scheduler,
 * and bridge values and key storage. They also cover teardown, background switching, cache
 * clearing, and push messages that either control the karaoke player or reach the page as key
 * events.
 */
package tv.telvador;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import tv.telvador.manager.H5AndroidBridge;
import tv.telvador.manager.H5MediaPlayer;
import tv.telvador.player.BasePlaybackManager;
import tv.telvador.xg_push.XGPushReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {
    /**
     * ShadowMediaPlayer answers for this URL from the MediaInfo each test registers for it, so
     * nothing is fetched over the network.
     */
    private static final String SONG = "http://media.example/song.mp4";

    /**
     * Removes the scheduler handler that the splash-ad test installs, so later tests get RxJava's
     * own computation scheduler again.
     */
    @After
    public void resetRx() {
        RxJavaPlugins.reset();
    }

    @Test
    public void startLoadsThePageWithItsInterfacesAndRegistersTheDevice() throws Exception {
        SplashActivity activity = startApp();
        WebView webView = webView(activity);
        assertEquals("http://h5.example/ynyd/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(jsInterface(activity, "H5AndroidBridge") instanceof H5AndroidBridge);
        assertTrue(jsInterface(activity, "H5MediaPlayer") instanceof H5MediaPlayer);
        assertTrue(jsInterface(activity, "BasePlaybackManager") instanceof BasePlaybackManager);
        // Registration goes out over HTTP off the test thread, so the test waits on the recorded
        // exchanges. It passes only once a /device/register request appears that carries the
        // expected channel id and this device's Build.MODEL.
        await(() -> server.exchanges().stream().anyMatch(e -> e.path.endsWith("/device/register")
                && "dangbei".equals(e.params.get("channelId")) && Build.MODEL.equals(e.params.get("model"))));
    }

    @Test
    public void splashAdShowsOnTheFirstStartOfTheDayForFiveSeconds() {
        // Every computation-scheduler lookup now returns this TestScheduler, so the ad's timer
        // moves only when the test advances the virtual clock.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        ViewGroup content = startApp().findViewById(android.R.id.content);
        // The ad is expected as the second child of the content view, above the first one.
        View ad = content.getChildAt(1);
        assertTrue(ad instanceof ImageView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // After 4 s the ad is still visible, and one more second (5 s in total) must hide it,
        // which pins the display time to exactly five seconds. The looper is idled after each
        // advance so that anything the timer posts to the main thread runs.
        clock.advanceTimeBy(4, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ad.getVisibility());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ad.getVisibility());

        // A second start on the same day must not add the ad again, so only the one child remains.
        ViewGroup secondStart = startApp().findViewById(android.R.id.content);
        assertEquals(1, secondStart.getChildCount());
    }

    @Test
    public void bridgeGivesDeviceAndAppInfo() {
        Context context = RuntimeEnvironment.getApplication();
        // The Android ID and the Wi-Fi MAC address are fixed before the app starts, so the
        // bridge's device id and "mac" value come from known inputs.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("00:11:22:33:44:55");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        H5AndroidBridge bridge = jsInterface(startApp(), "H5AndroidBridge");

        assertEquals(Build.MODEL, bridge.getDeviceModel());
        // The device id expected for the Android ID "abc" set above.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", bridge.getDeviceId());
        assertEquals("00:11:22:33:44:55", bridge.getConfigValue("mac"));
        // The "ip" value is expected to be empty. The unset user id and area code instead fall
        // back to "unknown".
        assertEquals("", bridge.getConfigValue("ip"));
        assertEquals("1.0.0.dangbei", bridge.getVersion());
        assertEquals("unknown", bridge.getUserId());
        assertEquals("unknown", bridge.getAreaCode());
    }

    @Test
    public void bridgeStoresKeyValues() {
        H5AndroidBridge bridge = jsInterface(startApp(), "H5AndroidBridge");
        // The looper is idled between the save and the read, so any write posted to the main
        // thread has run.
        bridge.saveKey("lastSong", "42");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42", bridge.getValue("lastSong"));
        // A key that was never saved reads as "unknown", not as null or an empty string.
        assertEquals("unknown", bridge.getValue("never saved"));
    }

    @Test
    public void finishReleasesBothPlayersAndFinishes() {
        // Gives the shadow player a duration of 60 000 ms, which getMediaDuration reports as 60
        // whole seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 0));
        SplashActivity activity = startApp();
        WebView webView = webView(activity);
        BasePlaybackManager karaoke = jsInterface(activity, "BasePlaybackManager");
        karaoke.initPlayer(SONG, 0, 0, 0, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, karaoke.getMediaDuration());

        H5AndroidBridge bridge = jsInterface(activity, "H5AndroidBridge");
        // finish is expected to stop the karaoke player (its duration drops back to 0), destroy
        // the WebView, and empty the frame returned by frame(activity).
        bridge.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, karaoke.getMediaDuration());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(0, frame(activity).getChildCount());
    }

    @Test
    public void setBgViewChangesWhatShowsBehindThePage() {
        SplashActivity activity = startApp();
        H5AndroidBridge bridge = jsInterface(activity, "H5AndroidBridge");
        // The "video" background is a plain ColorDrawable, while "song list" replaces it with some
        // other kind of drawable.
        bridge.setBgView("video");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(frame(activity).getBackground() instanceof ColorDrawable);
        bridge.setBgView("song list");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(frame(activity).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void clearCacheDeletesTheWebViewCache() throws Exception {
        SplashActivity activity = startApp();
        // Builds what clearCache must remove: an HTTP cache directory under the app's cache dir
        // and a webviewCache.db database.
        File cache = new File(activity.getCacheDir(), "WebView/Default/HTTP Cache");
        assertTrue(cache.mkdirs());
        assertTrue(new File(cache, "index").createNewFile());
        activity.openOrCreateDatabase("webviewCache.db", 0, null).close();

        ((H5AndroidBridge) jsInterface(activity, "H5AndroidBridge")).clearCache();
        assertFalse(new File(activity.getCacheDir(), "WebView").exists());
        assertFalse(activity.getDatabasePath("webviewCache.db").exists());
    }

    @Test
    public void pushedMessagesControlTheKaraokePlayerOrReachThePage() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 0));
        SplashActivity activity = startApp();
        BasePlaybackManager karaoke = jsInterface(activity, "BasePlaybackManager");
        karaoke.initPlayer(SONG, 0, 0, 0, 0, false);
        // Two seconds of looper time let the shadow player advance, so the position is non-zero
        // before the push arrives.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        long playing = karaoke.getCurrentPlayTime();
        assertNotEquals(0, playing);

        // "c_play" is expected to pause playback: three more seconds must leave the position
        // unchanged.
        push(activity, "c_play");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(playing, karaoke.getCurrentPlayTime());

        // The "up" title is not a player command here. It reaches the page as a keydown event with
        // EVENT_KEY_UP.
        push(activity, "up");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:dispatchEvent(\"keydown\",EVENT_KEY_UP,\"null\",\"null\")",
                shadowOf(webView(activity)).getLastLoadedUrl());
    }

    /**
     * Delivers a push message the way the receiver gets it, with the command carried in the
     * "title" extra, then drains the main looper so the result is visible.
     */
    private static void push(Context context, String title) {
        new XGPushReceiver().onReceive(context, new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
                .putExtra("title", title));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
