/*
 * Builds its screen in code: a FrameLayout holding a transparent, JavaScript-enabled WebView that
 * loads the home page after three Java objects are added to it as JavaScript interfaces. In
 * onCreate it also registers the device with the backend, creates an AdvertisingManager, starts
 * the upgrade check and registers one receiver for key and push broadcasts. Player controls among
 * those broadcasts go straight to the playback manager, and everything else is dispatched into the
 * page. exitApp and onDestroy both release the two players.
 */
package tv.telvador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

import tv.telvador.api.AccountAPI;
import tv.telvador.api.UpgradeAPI;
import tv.telvador.fragment.upgrade.UpgradeDialogFragment;
import tv.telvador.fragment.wechat.WeChatLoginFragment;
import tv.telvador.manager.AdvertisingManager;
import tv.telvador.manager.H5AndroidBridge;
import tv.telvador.manager.H5MediaPlayer;
import tv.telvador.player.BasePlaybackManager;
import tv.telvador.utils.ConfigUtils;
import tv.telvador.utils.DeviceUtils;

/**
 * The start: a full-screen WebView with the page bridge and both players, over the players'
 * SurfaceViews.
 */
public class SplashActivity extends FragmentActivity {

    /**
     * Prefix of the remote-key actions; onCreate appends UP, DOWN, LEFT or RIGHT, so the event
     * after the last dot reads EVENT_KEY_UP and so on.
     */
    private static final String KEY_ACTION = "tv.telvador.ynyd.keydown.EVENT_KEY_";
    private static final String PUSH_ACTION = "tv.telvador.internet.action.";

    private FrameLayout mFrameLayout;
    private WebView mWebView;
    private AccountAPI mAccountAPI;
    private String mDeviceId;
    /**
     * Created in onCreate and released together with mPlaybackManager in releasePlayers.
     */
    private H5MediaPlayer mH5MediaPlayer;
    /**
     * Receives the play/pause, channel-switch and restart broadcasts directly, without going
     * through the page.
     */
    private BasePlaybackManager mPlaybackManager;

    /**
     * The broadcasts XGPushReceiver sends: player controls go to the karaoke player, the rest to
     * the page as events named by the action's last segment.
     */
    private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
        // Runs on the main thread because registerReceiver was given no Handler, so it may touch
        // the WebView and the playback manager directly.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Takes the text after the last dot: for
            // tv.telvador.internet.action.MP_ACTION_PLAY_PAUSE that is MP_ACTION_PLAY_PAUSE. With
            // no dot, lastIndexOf gives -1 and the whole action is used.
            String event = action.substring(action.lastIndexOf('.') + 1);
            if ("MP_ACTION_PLAY_PAUSE".equals(event)) {
                mPlaybackManager.togglePlayPause();
            } else if ("MP_ACTION_PLAY_TOGGLE_OM".equals(event)) {
                mPlaybackManager.switchAudioChannel();
            } else if ("MP_ACTION_PLAY_RESING".equals(event)) {
                mPlaybackManager.playFromStart();
            } else {
                // All other registered actions, including the key actions and PAY_SUCCESS, become
                // a keydown dispatch. The event name is inserted as written, while
                // JSONObject.quote turns the ACTION extra into an escaped string literal, and
                // String.valueOf turns a missing extra into the text null.
                mWebView.loadUrl("javascript:dispatchEvent(\"keydown\"," + event + ","
                        + JSONObject.quote(String.valueOf(intent.getStringExtra("ACTION"))) + ",\"null\")");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // See-through, so the players' SurfaceViews at index 0 show behind the page.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Full size inside the frame, and the frame becomes the content view, so the frame is the
        // first child of android.R.id.content.
        mFrameLayout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mFrameLayout);

        // Computed once and kept, because showWeChatLogin passes it to the login fragment later.
        mDeviceId = DeviceUtils.getDeviceId(this);
        mAccountAPI = new AccountAPI(this, mDeviceId, ConfigUtils.provideChannelId(this), Build.VERSION.RELEASE);
        mAccountAPI.postDeviceId();

        mH5MediaPlayer = new H5MediaPlayer(mFrameLayout, this, mWebView);
        mPlaybackManager = new BasePlaybackManager(mFrameLayout, this, mWebView);
        // The interfaces are added before loadUrl because a WebView only exposes added objects to
        // pages loaded after the call. The second argument is the global name the page's scripts
        // use.
        mWebView.addJavascriptInterface(new H5AndroidBridge(mFrameLayout, this, mAccountAPI), "H5AndroidBridge");
        mWebView.addJavascriptInterface(mH5MediaPlayer, "H5MediaPlayer");
        mWebView.addJavascriptInterface(mPlaybackManager, "BasePlaybackManager");
        mWebView.loadUrl(getString(R.string.home_url));

        // Constructed only for its side effects; no reference is kept.
        new AdvertisingManager(this);
        // Each value delivered opens a new UpgradeDialogFragment tagged upgrade; the value itself
        // is not handed to the dialog here.
        new UpgradeAPI(this).getUpgradeInfo().observe(this,
                upgradeInfo -> new UpgradeDialogFragment().show(getSupportFragmentManager(), "upgrade"));

        // One filter for fourteen actions: the four key actions plus the ten push actions below.
        IntentFilter filter = new IntentFilter();
        for (String key : new String[]{"UP", "DOWN", "LEFT", "RIGHT"}) {
            filter.addAction(KEY_ACTION + key);
        }
        for (String action : new String[]{"PAY_SUCCESS", "MP_ACTION_ADD", "MP_ACTION_TOP", "MP_ACTION_PLAY",
                "MP_ACTION_PLAY_PAUSE", "MP_ACTION_PLAY_FAVORITE", "MP_ACTION_PLAY_NEXT", "MP_ACTION_PLAY_TOGGLE_OM",
                "MP_ACTION_PLAY_RESING", "CUS_ACTION"}) {
            filter.addAction(PUSH_ACTION + action);
        }
        // Paired with unregisterReceiver in onDestroy, so broadcasts still arrive while the
        // activity is paused.
        registerReceiver(mPushReceiver, filter);
    }

    public void exitApp() {
        releasePlayers();
        finish();
    }

    /**
     * What shows behind the page: black behind a video, the loading background behind anything
     * else.
     */
    public void setBgView(String contentType) {
        // Any other content type, null included, gets the loading drawable; the literal comes
        // first, so a null argument does not throw.
        mFrameLayout.setBackgroundResource("video".equals(contentType) ? android.R.color.black : R.drawable.bg_black_loading);
    }

    public void showWeChatLogin() {
        // Posted to the UI thread so that it can be called from any thread, such as a
        // JavaScript-interface thread, since fragment transactions need the main thread.
        runOnUiThread(() -> {
            WeChatLoginFragment fragment = new WeChatLoginFragment();
            // JSONObject.quote wraps the user-info JSON as one escaped JS string, so its inner
            // quotes reach onWeChatLogin as backslash-escaped characters.
            fragment.setCallBack(userInfo -> mWebView.loadUrl("javascript:onWeChatLogin(" + JSONObject.quote(userInfo) + ")"),
                    mAccountAPI, mDeviceId);
            fragment.show(getSupportFragmentManager(), "wechat");
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters first, so no later broadcast reaches the players after they are released.
        unregisterReceiver(mPushReceiver);
        releasePlayers();
        super.onDestroy();
    }

    /**
     * Shared by exitApp and onDestroy; the page player ends with onDestroy and the playback
     * manager with release.
     */
    private void releasePlayers() {
        mH5MediaPlayer.onDestroy();
        mPlaybackManager.release();
    }
}
