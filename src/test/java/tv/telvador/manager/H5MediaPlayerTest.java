/*
 * Exercises the H5MediaPlayer JavaScript interface against Robolectric's MediaPlayer shadow,
 * extended by ShadowSpeedMediaPlayer so that playback speed is kept. Each test starts the app,
 * takes the interface from the activity, calls it as the page would and drains the main looper. It
 * then checks the underlying MediaPlayer (read by reflection from mPlayer), the SurfaceView's
 * layout, and the onPlayStateChanged codes the player loads into the WebView. Three URLs are
 * registered before each start, with different durations and preparation delays, to drive normal
 * playback, a slow load and an over-long duration.
 */
package tv.telvador.manager;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import tv.telvador.AppTestBase;
import tv.telvador.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the speed-keeping shadow for every test here, so getPlaybackParams returns what
 * setPlaybackParams last accepted.
 */
@Config(shadows = H5MediaPlayerTest.ShadowSpeedMediaPlayer.class)
public class H5MediaPlayerTest extends AppTestBase {
    private static final String VIDEO = "http://media.example/video.mp4";
    /**
     * Registered with a 1000 ms preparation delay, so it keeps preparing until the looper has been
     * advanced by a second.
     */
    private static final String SLOW = "http://media.example/slow.mp4";
    /**
     * Twenty-five hours, longer than a day. The player is expected to report its duration as 0.
     */
    private static final String DAY_LONG = "http://media.example/day.mp4";

    private SplashActivity activity;
    private H5MediaPlayer player;

    @Before
    public void startPlayer() {
        // MediaInfo takes a duration and a preparation delay, both in milliseconds. VIDEO lasts
        // 125.9 s, which the player reports as 125.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(125900, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SLOW), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DAY_LONG), new ShadowMediaPlayer.MediaInfo(25 * 3600 * 1000, 0));
        activity = startApp();
        player = jsInterface(activity, "H5MediaPlayer");
    }

    @Test
    public void playShowsTheVideoBehindThePageAndTellsThePageItsStates() throws Exception {
        play(VIDEO);
        // The surface's margins and size are the window given by play(): left 100, top 50, 640 by
        // 360.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface().getLayoutParams();
        assertEquals(100, params.leftMargin);
        assertEquals(50, params.topMargin);
        assertEquals(640, params.width);
        assertEquals(360, params.height);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer()).getState());
        // The page gets 801 once playback starts. It then gets 803 and 804 for buffering start and
        // end, and 802 once the 125.9 s video has run out within 126 s of looper time.
        assertPage(801);

        shadowOf(mediaPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertPage(803);
        shadowOf(mediaPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertPage(804);
        ShadowLooper.idleMainLooper(126, TimeUnit.SECONDS);
        assertPage(802);
    }

    @Test
    public void errorsAreReportedAndResetThePlayer() throws Exception {
        // A URL with no registered MediaInfo fails in the shadow, and the page is told 10001.
        player.initPlayer("http://media.example/missing.mp4", 0, 0, 0, 0, false);
        idle();
        assertPage(10001);

        // SLOW is still preparing when VIDEO is requested, so that request is answered with the
        // loading toast. A second later SLOW finishes preparing and the page hears 801.
        play(SLOW);
        play(VIDEO);
        assertEquals("资源正在努力加载中，请稍后再试...", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertPage(801);
        // An error during playback reports 10004 and resets the MediaPlayer to IDLE. It leaves a
        // single child in the frame, so the surface has been taken out.
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertPage(10004);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mediaPlayer()).getState());
        assertEquals(1, frame(activity).getChildCount());

        // Once VIDEO has completed, the next play call gives 10002 instead of playing. The call
        // after that plays normally (801).
        play(VIDEO);
        ShadowLooper.idleMainLooper(126, TimeUnit.SECONDS);
        play(VIDEO);
        assertPage(10002);
        play(VIDEO);
        assertPage(801);
    }

    @Test
    public void controlsChangeStateAndPosition() throws Exception {
        play(VIDEO);
        player.pause();
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer()).getState());
        player.resume();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer()).getState());

        player.seekTo(30);
        idle();
        assertEquals(30, player.getCurrentPlayTime());
        // Mode 0 moves relative to the current position (30 − 10 = 20), while mode 1 goes to the
        // absolute second (15).
        player.playByTime(0, -10, 1);
        idle();
        assertEquals(20, player.getCurrentPlayTime());
        player.playByTime(1, 15, 1);
        idle();
        assertEquals(15, player.getCurrentPlayTime());
        // fastRewind is expected to leave the position at 15.
        player.fastRewind(2);
        idle();
        assertEquals(15, player.getCurrentPlayTime());
        player.playFromStart();
        idle();
        assertEquals(0, player.getCurrentPlayTime());
        player.fastForward(2);
        idle();
        assertEquals(2f, mediaPlayer().getPlaybackParams().getSpeed(), 0f);
        // fastForward(3) on a paused player stores speed 3, and through the shadow it also starts
        // playback. The later fastForward(-1) must not reach the MediaPlayer, because the shadow
        // would throw, so the player stays paused at speed 3.
        player.pause();
        player.fastForward(3);
        player.pause();
        player.fastForward(-1);
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer()).getState());
        assertEquals(3f, mediaPlayer().getPlaybackParams().getSpeed(), 0f);

        // destroyPlayer resets the MediaPlayer to IDLE and the reported duration to 0.
        player.destroyPlayer();
        idle();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mediaPlayer()).getState());
        assertEquals(0, player.getMediaDuration());
    }

    @Test
    public void volumeFollowsTheChosenChannel() throws Exception {
        play(VIDEO);
        // The volume is a percentage: 80 shows up as 0.8 on both sides of the MediaPlayer.
        player.setVolume(80);
        idle();
        assertEquals(80, player.getVolume());
        assertVolumes(0.8f, 0.8f);
        // Each switch steps Stereo → Left → Right → Stereo and sets the unused side to zero.
        player.switchAudioChannel();
        idle();
        assertEquals("Left", player.getCurrentAudioChannel());
        assertVolumes(0.8f, 0f);
        // Flag 0 mutes both sides, and flag 1 brings back the volume of the current channel.
        player.toggleMuteFlag(0);
        idle();
        assertVolumes(0f, 0f);
        player.toggleMuteFlag(1);
        idle();
        assertVolumes(0.8f, 0f);
        player.switchAudioChannel();
        idle();
        assertEquals("Right", player.getCurrentAudioChannel());
        assertVolumes(0f, 0.8f);
        player.switchAudioChannel();
        idle();
        assertEquals("Stereo", player.getCurrentAudioChannel());
        assertVolumes(0.8f, 0.8f);
        // 0.53 is not exact as a float, and the level must still read back as 53.
        player.setVolume(53);
        idle();
        assertEquals(53, player.getVolume());
    }

    @Test
    public void infoWindowAndPageCallbacks() throws Exception {
        play(VIDEO);
        assertEquals(125, player.getMediaDuration());
        // Three seconds of looper time give a position of 3.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(3, player.getCurrentPlayTime());
        assertEquals("1.1.0", player.getMediaPlayVersion());

        player.changeWindows(10, 20, 300, 200);
        idle();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface().getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(200, params.height);

        WebView webView = webView(activity);
        // Code 101 ignores the value and the callback and sends the page 801. Code 102 calls the
        // named callback with the value as a double-quoted string, with the inner quote escaped.
        player.notifyWebPlayState(101, "x", "onResult");
        idle();
        assertEquals("javascript:onPlayStateChanged(801)", shadowOf(webView).getLastLoadedUrl());
        player.notifyWebPlayState(102, "a\"b", "onResult");
        idle();
        assertEquals("javascript:onResult(\"a\\\"b\")", shadowOf(webView).getLastLoadedUrl());

        player.destroyPlayer();
        play(DAY_LONG);
        assertEquals(0, player.getMediaDuration());
    }

    /**
     * Plays in a 640×360 window at (100, 50) and drains the looper.
     */
    private void play(String url) {
        player.initPlayer(url, 100, 50, 640, 360, false);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, then reads the last URL the WebView loaded, which is the channel the player
     * uses to report states to the page.
     */
    private void assertPage(int state) {
        idle();
        assertEquals("javascript:onPlayStateChanged(" + state + ")", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    private void assertVolumes(float left, float right) throws Exception {
        assertEquals(left, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);
        assertEquals(right, shadowOf(mediaPlayer()).getRightVolume(), 0.001f);
    }

    private SurfaceView surface() {
        assertTrue(frame(activity).getChildAt(0) instanceof SurfaceView);
        assertFalse(frame(activity).getChildAt(1) instanceof SurfaceView);
        return (SurfaceView) frame(activity).getChildAt(0);
    }

    /**
     * Reads the interface's private mPlayer field by reflection, because the interface does not
     * expose its MediaPlayer.
     */
    private MediaPlayer mediaPlayer() throws Exception {
        Field field = H5MediaPlayer.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player);
    }

    /**
     * Robolectric's MediaPlayer leaves playback params to native code; this keeps them and, as a
     * device does, refuses a negative speed and starts a paused player on any other.
     */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Holds the last accepted params for this MediaPlayer. Each MediaPlayer gets its own
         * shadow, so speeds are not shared between players.
         */
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            if (params.getSpeed() < 0) {
                throw new IllegalArgumentException("negative speed");
            }
            this.params = params;
            // Only a positive speed starts a paused player. Zero is stored and leaves the state as
            // it was.
            if (params.getSpeed() > 0 && getState() == State.PAUSED) {
                start();
            }
        }
    }
}
