/*
 * Bridges a WebView page to an AudioExoPlayer: JavaScript calls the annotated interface methods to
 * start, move, pause, seek and switch channels, and player callbacks are recorded in lastState.
 * Playback starts through the JavaScript initPlayer, which posts to the UI thread, creates or
 * resizes a SurfaceView at index 0 of the layout and plays the URL in single-stream video mode.
 * Completion is sent back to the page as a JavaScript event, while an error stops playback and
 * shows a toast. Duration and position queries return 0 unless the last recorded state is playing
 * (3) or paused (2).
 */
package tv.telvador.player;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wbtech.ums.UmsAgent;

import tv.telvador.SplashActivity;
import tv.telvador.utils.LimitUtils;

public class BasePlaybackManager implements IPlaybackManager, SurfaceHolder.Callback {
    private static final String TAG = "BasePlaybackManager";
    private SurfaceView mSurfaceView;
    private FrameLayout mLayout;
    private SplashActivity mActivity;
    private AudioExoPlayer mPlayer;
    private String url;
    /**
     * Starts true, which is why preparePlayer also checks for a missing view before skipping
     * layout.
     */
    private Boolean isFullScreen = true;
    /**
     * False means the next channel switch sends map 1, true means it sends map 2;
     * getCurrentAudioChannel reports this flag as Left or Right.
     */
    private Boolean isLeft = false;
    private WebView mWebView;
    /**
     * Starts at 0, so control queries are refused until a playing or paused callback arrives.
     */
    private int lastState = 0;

    public BasePlaybackManager(FrameLayout layout, SplashActivity context, WebView webView) {
        mLayout = layout;
        mActivity = context;
        mWebView = webView;
        initPlayer(context);
    }

    private void initPlayer(Context context) {
        Log.i(TAG, "createPlayer exo");
        mPlayer = new AudioExoPlayer(context);
        // AudioExoPlayer passes the listener to its accompaniment player only, so all callbacks
        // reflect that stream.
        mPlayer.setStateChangedListener(this);
    }


    @Override
    public void onPlayerPrepared() {
        Log.i(TAG, "准备完毕！");
    }

    @Override
    public void onPlayerPlaying() {
        setPlaybackState(3);
    }

    @Override
    public void onPlayerTimeLineChanged(long timeLine) {
    }

    @Override
    public void onPlayerPaused() {
        setPlaybackState(2);
    }

    @Override
    public void onPlayerLoading() {
        Log.d(TAG, "onLoading");
        setPlaybackState(6);
    }

    @Override
    public void onPlayerStop() {
        // lastState is left as it was, so after a stop, queries still pass if playing or paused
        // was the last state recorded.
        Log.d(TAG, "onPlayerStop: " + mPlayer.getCurrentPosition());
    }

    @Override
    public void onPlayerComplete() {
        Log.d(TAG, "onPlayerComplete: " + mPlayer.getCurrentPosition());
        setPlaybackState(1);
        notifyWebPlayState(2);
    }

    /**
     * State 7 makes isCanControl refuse from now on; notifyWebPlayState(-1) then stops the player
     * and reports the error.
     */
    @Override
    public void onPlayerError(Throwable cause) {
        setPlaybackState(7);
        notifyWebPlayState(-1);
    }


    /**
     * 播放视频
     *
     * @param url
     * @param left
     * @param top
     * @param width
     * @param height
     * @param preView
     */
    private void preparePlayer(String url, int left, int top, int width, int height, boolean preView) {
        Log.i(TAG, "preparePlayer");
        if (mPlayer == null) {
            Log.i(TAG, "createPlayer");
            initPlayer(mActivity);
        }

        // A nonzero left asks for a window at the given rect, zero for full screen; full screen is
        // laid out when there is no view yet or the view is windowed.
        if (left != 0) {
            setLayoutParams(left, top, width, height);
        } else {
            if (!isFullScreen || mSurfaceView == null) {
                setLayoutParams();
            } else {
                Log.i(TAG, "FullScreen not hava change layoutParams");
            }
        }
        // The view is stored before play, so play's own setSurface call can attach it once video
        // mode is on.
        mPlayer.setSurfaceView(mSurfaceView);
        this.url = url;
        Log.i(TAG, "preparePlayer url:" + url);
        mPlayer.play(this.url);
        // Forwards channel map 0 to the player after the restart; the next switch starts again
        // from map 1.
        refreshChannel(0);
        isLeft = false;
    }

    /**
     * Creates the view on first use at index 0, so it is drawn beneath the layout's other
     * children, and registers the holder callback; later calls only stretch it to fill the parent.
     */
    private void setLayoutParams() {
        Log.i(TAG, "setLayoutParams");
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );
        if (mSurfaceView == null) {
            mSurfaceView = new SurfaceView(mActivity);
            mSurfaceView.setKeepScreenOn(true);
            mLayout.addView(mSurfaceView, 0, layoutParam);
            mSurfaceView.getHolder().addCallback(this);
        } else {
            mSurfaceView.setLayoutParams(layoutParam);
        }
        isFullScreen = true;
        Log.i(TAG, "setLayoutParams Over");
    }


    /**
     * Example: (100, 50, 640, 360) places a 640 by 360 window 100 px from the left and 50 from the
     * top. A width or height of 0 keeps the current size or, on first creation, adds the view with
     * default params.
     */
    private void setLayoutParams(int left, int top, int width, int height) {
        isFullScreen = false;
        Log.i(TAG, "setLayoutParams");
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(width, height);
        layoutParam.leftMargin = left;
        layoutParam.topMargin = top;
        if (mSurfaceView == null) {
            mSurfaceView = new SurfaceView(mActivity);
            mSurfaceView.setKeepScreenOn(true);
            if (width == 0 || height == 0) {
                mLayout.addView(mSurfaceView, 0);
            } else {
                mLayout.addView(mSurfaceView, 0, layoutParam);
            }
            mSurfaceView.getHolder().addCallback(this);
        } else if (width != 0 && height != 0) {
            mSurfaceView.setLayoutParams(layoutParam);
        }
        Log.i(TAG, "setLayoutParams Over");
    }


    /**
     * Passes 1 and 2 through and maps anything else to 0; in two-track mode the player treats only
     * 2 as the original track.
     */
    private void refreshChannel(int position) {
        if (mPlayer == null) {
            return;
        }
        switch (position) {
            case 1:
                mPlayer.setChannelMap(1);
                break;
            case 2:
                mPlayer.setChannelMap(2);
                break;
            default:
                mPlayer.setChannelMap(0);
                break;
        }
    }

    private void pausePlay() {
        mPlayer.pause();
    }

    /**
     * 继续
     */
    private void resumePlay() {
        // Resumes only from paused; any other state is just logged.
        if (mPlayer.isPaused()) {
            mPlayer.resume();
        } else {
            Log.i(TAG, "resume failure");
        }
    }

    /**
     * 停止
     */
    private void stopPlay() {
        mPlayer.stop();
    }

    /**
     * 重唱
     */
    private void reSing() {
        Log.i(TAG, "reSing");
        // A stopped or finished player replays the stored URL in video mode first; the seek to 1
        // ms then restarts a playing song, and a paused one is also resumed.
        if (!mPlayer.isPlaying() && !mPlayer.isPaused()) {
            mPlayer.play(url);
        }
        mPlayer.seekTo(1);
        resumePlay();
    }

    /**
     * 切换播放状态
     */
    public void togglePlayPause() {
        if (mPlayer.isPlaying()) {
            pausePlay();
        } else {
            resumePlay();
        }
    }

    /**
     * 切换声道
     */
    private void toggleSoundMode() {
        // Alternates map 1 and map 2, starting from 1 after each prepare: Left, Right, Left and so
        // on.
        if (!isLeft) {
            refreshChannel(1);
            isLeft = true;
        } else {
            refreshChannel(2);
            isLeft = false;
        }
    }

    private long getPlayerDuration() {
        if (isCanControl()) {
            return mPlayer.getDuration();
        }
        Log.i(TAG, "getPlayerDuration failure");
        return 0;
    }

    private long getPlayerPosition() {
        if (isCanControl()) {
            return mPlayer.getCurrentPosition();
        }
        Log.i(TAG, "getPlayerPosition failure");
        return 0;
    }

    @Override
    public void release() {
        stopPlay();
    }

    private void setPlaybackState(int playerState) {
        lastState = playerState;
    }

    /**
     * 判断是否可以进行控制
     */
    private Boolean isCanControl() {
        if (mPlayer != null) {
            // Only playing (3) and paused (2) pass; loading (6), complete (1), error (7) and the
            // initial 0 all refuse.
            if (lastState == 3 || lastState == 2) {
                return true;
            } else {
                Log.i(TAG, "player is not correct state");
                return false;
            }

        } else {
            Log.i(TAG, "mPlayer is null");
        }
        return false;
    }

    private void seekPlayerTo(long playerPosition) {
        Log.d(TAG, "onSeekTo: " + playerPosition);
        if (mPlayer != null) {
            // Unlike the query methods, seeking skips the lastState check and bounds the target by
            // 0 and the player's duration.
            playerPosition = LimitUtils.takeValueByLimit(playerPosition, 0L, mPlayer.getDuration());
            mPlayer.seekTo(playerPosition);
        }
    }

    /**
     * 快进
     */
    private void fastforwardPlayer(long playerPosition) {
        if (mPlayer != null) {
            // The step is added to the current position, so a negative step moves back; example:
            // 10 s from JavaScript becomes 10000 ms added here.
            seekPlayerTo(mPlayer.getCurrentPosition() + playerPosition);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }


    /**
     * Only 2, -1 and 101 act; any other code is just logged. The two trailing event arguments
     * reach the page as the quoted text null.
     */
    public void notifyWebPlayState(int state) {
        Log.i(TAG, "notifyWebPlayState:" + state);
        if (state == 2) {// 视频播放完毕
            mWebView.loadUrl("javascript:dispatchEvent(\"" + "keydown"
                    + "\"," + "EVENT_MEDIA_END" + ",\"" + null + "\",\"" + null + "\")");
        } else if (state == -1) { // 视频播放失败
            stopPlay();
            Toast.makeText(mActivity, "播放出现未知错误，请重新播放！", Toast.LENGTH_SHORT).show();
            UmsAgent.onError(mActivity, "Error", "播放失败:state == -1");
        } else if (state == 101) {// 视频播放初始化完毕
            mWebView.loadUrl("javascript:dispatchEvent(\"" + "keydown"
                    + "\"," + "EVENT_SERVER_START" + ",\"" + null + "\",\"" + null + "\")");
        }
    }

    /**
     * Only state 102 acts: the named JavaScript function is called with the result as one
     * single-quoted string, posted to the UI thread; a null result arrives as the text null.
     */
    public void notifyWebPlayState(int state, final String result, final String callback) {
        if (state == 102) {
            Log.i(TAG, "result:" + result + "===" + callback);
            // 转义结果，使其只能作为 JS 字符串字面量出现
            final String safeResult = result == null ? null : result.replace("\\", "\\\\")
                    .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
            mLayout.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:" + callback + "('" + safeResult + "')");
                }
            });
        }
    }

    /**
     * JavaScript interface calls arrive off the UI thread, so the view work is posted to mLayout.
     */
    @JavascriptInterface
    public void initPlayer(final String previewUrl, final int left, final int top, final int width, final int height, final boolean preView) {
        Log.i(TAG, "createPlayer");
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                preparePlayer(previewUrl, left, top, width, height, preView);
            }
        });
    }

    @JavascriptInterface
    public void resume() {
        Log.i(TAG, "resume");
        resumePlay();
    }

    @JavascriptInterface
    public void pause() {
        pausePlay();
    }

    @JavascriptInterface
    public long getCurrentPlayTime() {
        Log.i(TAG, "getCurrentPlayTime");
        // Truncates to whole seconds: 5999 ms reports 5; 0 when the state refuses control.
        long time = getPlayerPosition() / 1000;
        Log.i(TAG, "time:" + time);
        return time;
    }

    @JavascriptInterface
    public long getMediaDuration() {
        Log.i(TAG, "getMediaDuration");
        long time = getPlayerDuration() / 1000;
        Log.i(TAG, "time:" + time);
        // A negative duration is reported as 0.
        if (time < 0) {
            return 0;
        }
        return time;
    }

    /**
     * js调用
     *
     * @param time 单位是s，内部转成ms
     */
    @JavascriptInterface
    public void seekTo(int time) {
        Log.i(TAG, "seekTo");
        seekPlayerTo(time * 1000);
    }

    /**
     * js调用
     *
     * @param time 单位是s，内部转成ms
     */
    @JavascriptInterface
    public void fastforward(int time) {
        fastforwardPlayer(time * 1000);
    }

    @JavascriptInterface
    public void setVolume(float volume) {
        Log.i(TAG, "volume:" + volume);
        mPlayer.setVolume(volume);
    }

    @JavascriptInterface
    public void switchAudioChannel() {
        Log.i(TAG, "switchAudioChannel");
        toggleSoundMode();
    }

    /**
     * Left after an odd number of switches since the last prepare; Right otherwise, including
     * right after prepare when map 0 is in force.
     */
    @JavascriptInterface
    public String getCurrentAudioChannel() {
        return isLeft ? "Left" : "Right";
    }

    @JavascriptInterface
    public void playFromStart() {
        reSing();
    }

    @JavascriptInterface
    public void changeWindows(final int left, final int top, final int width, final int height) {
        Log.i(TAG, "changeWindows:" + left + "/" + top + "/" + width + "/" + height);
        mLayout.post(new Runnable() {
            @Override
            public void run() {
                // Replays the stored url through preparePlayer, so a window change also restarts
                // the stream and resets the channel to map 0.
                preparePlayer(url, left, top, width, height, false);
            }
        });
    }

    @JavascriptInterface
    public void destroyPlayer() {
        // Same as release: the player is stopped but kept, so initPlayer can reuse it.
        stopPlay();
    }
}
