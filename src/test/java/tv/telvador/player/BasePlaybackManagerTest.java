/*
 * Tests the karaoke BasePlaybackManager interface and the AudioExoPlayer beneath it against
 * Robolectric's MediaPlayer shadow. Each test starts the app, takes the interface from the
 * activity and plays the song into a window, where a window of all zeros means full screen. It
 * then drains or advances the main looper before checking the surface layout, the play position,
 * the channel volumes and what reaches the page. The MediaPlayers are reached by reflection
 * through a chain of private fields: the manager's mPlayer, the track player, that player's
 * mPlayer, then mediaPlayer. The last test drives an AudioExoPlayer directly to check how the
 * original track is mixed in.
 */
package tv.telvador.player;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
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

public class BasePlaybackManagerTest extends AppTestBase {
    private static final String SONG = "http://media.example/song.mp4";
    private static final String ORIGINAL = "http://media.example/original.mp4";

    private SplashActivity activity;
    private BasePlaybackManager player;

    @Before
    public void startPlayer() {
        // Both tracks get 60 000 ms, so positions and durations read in whole seconds, up to 60.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ORIGINAL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = startApp();
        player = jsInterface(activity, "BasePlaybackManager");
    }

    @Test
    public void videoShowsFullScreenOrInAWindow() {
        // Before any initPlayer call, the duration is 0.
        assertEquals(0, player.getMediaDuration());
        play(0, 0, 0, 0);
        // A window of all zeros gives a surface that is MATCH_PARENT on both axes, with no margin.
        assertSurface(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2, player.getCurrentPlayTime());
        assertEquals(60, player.getMediaDuration());

        // Replaying into a window sizes the surface to it, and changeWindows moves it again.
        play(100, 50, 640, 360);
        assertSurface(640, 360, 100);
        player.changeWindows(200, 100, 320, 180);
        shadowOf(Looper.getMainLooper()).idle();
        assertSurface(320, 180, 200);
        play(0, 0, 0, 0);
        assertSurface(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // Playing full screen again starts from position 0.
        assertEquals(0, player.getCurrentPlayTime());
    }

    @Test
    public void controlsMovePlaybackWithinTheMedia() {
        play(0, 0, 0, 0);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        player.pause();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // While paused for 5 s the position stays at 10. The first toggle resumes, so 5 s more
        // gives 15. The second toggle pauses and resume restarts playback, which gives 20.
        assertEquals(10, player.getCurrentPlayTime());
        player.togglePlayPause();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(15, player.getCurrentPlayTime());
        player.togglePlayPause();
        player.resume();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(20, player.getCurrentPlayTime());

        player.pause();
        // seekTo clamps to the media: 999 lands on the 60 s end and −5 on 0.
        player.seekTo(999);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, player.getCurrentPlayTime());
        player.seekTo(-5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getCurrentPlayTime());
        player.seekTo(30);
        shadowOf(Looper.getMainLooper()).idle();
        // Skips forward by seconds: 30 + 10 = 40.
        player.fastforward(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, player.getCurrentPlayTime());
        player.playFromStart();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2, player.getCurrentPlayTime());

        // After destroyPlayer, resume does not bring playback back, so both position and duration
        // stay 0.
        player.destroyPlayer();
        player.resume();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(0, player.getCurrentPlayTime());
        assertEquals(0, player.getMediaDuration());
    }

    @Test
    public void channelsAlternateLeftAndRight() throws Exception {
        play(0, 0, 0, 0);
        // Here the volume is a float from 0 to 1, set on the accompaniment player. Each switch
        // then puts the whole volume on one side.
        player.setVolume(0.5f);
        assertVolumes(mediaPlayer(player, "mAccPlayer"), 0.5f, 0.5f);
        player.switchAudioChannel();
        assertEquals("Left", player.getCurrentAudioChannel());
        assertVolumes(mediaPlayer(player, "mAccPlayer"), 0.5f, 0f);
        player.switchAudioChannel();
        assertEquals("Right", player.getCurrentAudioChannel());
        assertVolumes(mediaPlayer(player, "mAccPlayer"), 0f, 0.5f);
    }

    @Test
    public void thePageHearsOfTheEndErrorsAndCallbacks() throws Exception {
        play(0, 0, 0, 0);
        // 61 s of looper time runs past the 60 s song. The page then gets an EVENT_MEDIA_END
        // keydown and the duration drops back to 0.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("javascript:dispatchEvent(\"keydown\",EVENT_MEDIA_END,\"null\",\"null\")",
                shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(0, player.getMediaDuration());

        // A URL with no registered MediaInfo fails. The user sees the error toast and the duration
        // stays 0.
        player.initPlayer("http://media.example/missing.mp4", 0, 0, 0, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("播放出现未知错误，请重新播放！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, player.getMediaDuration());

        play(0, 0, 0, 0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2, player.getCurrentPlayTime());
        // A playback error from the accompaniment player shows a second toast, after the one from
        // the failed URL above.
        shadowOf(mediaPlayer(player, "mAccPlayer")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(2, ShadowToast.shownToastCount());

        // Code 102 passes the value to the callback single-quoted, with its apostrophe
        // backslash-escaped.
        player.notifyWebPlayState(102, "it's", "onResult");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onResult('it\\'s')", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void dualTrackPlaysTheOriginalOnlyOnMapTwo() throws Exception {
        // Built straight from the application context, with no activity or page.
        AudioExoPlayer dual = new AudioExoPlayer(RuntimeEnvironment.getApplication());
        // Given an accompaniment URL and an original URL, after a second both players have
        // started. The original is silent and the accompaniment plays at full volume.
        dual.play(SONG, ORIGINAL);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer(dual, "mOriPlayer")).getState());
        assertVolumes(mediaPlayer(dual, "mAccPlayer"), 1f, 1f);
        assertVolumes(mediaPlayer(dual, "mOriPlayer"), 0f, 0f);

        // Map 2 swaps which track is heard. It returns false while both tracks are loaded.
        assertFalse(dual.setChannelMap(2));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertVolumes(mediaPlayer(dual, "mAccPlayer"), 0f, 0f);
        assertVolumes(mediaPlayer(dual, "mOriPlayer"), 1f, 1f);
        dual.setChannelMap(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertVolumes(mediaPlayer(dual, "mAccPlayer"), 1f, 1f);
        assertVolumes(mediaPlayer(dual, "mOriPlayer"), 0f, 0f);

        // A single-track play releases the previous original player (state END). Map 1 then
        // returns true and sends the accompaniment to the left side only.
        dual.setChannelMap(2);
        MediaPlayer original = mediaPlayer(dual, "mOriPlayer");
        dual.play(SONG);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(original).getState());
        assertTrue(dual.setChannelMap(1));
        assertVolumes(mediaPlayer(dual, "mAccPlayer"), 1f, 0f);
    }

    /**
     * Plays SONG into the given window, where all zeros means full screen, and drains the looper.
     */
    private void play(int left, int top, int width, int height) {
        player.initPlayer(SONG, left, top, width, height, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSurface(int width, int height, int left) {
        FrameLayout frame = frame(activity);
        assertTrue(frame.getChildAt(0) instanceof SurfaceView);
        assertFalse(frame.getChildAt(1) instanceof SurfaceView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getChildAt(0).getLayoutParams();
        assertEquals(width, params.width);
        assertEquals(height, params.height);
        assertEquals(left, params.leftMargin);
    }

    private static void assertVolumes(MediaPlayer mediaPlayer, float left, float right) {
        assertEquals(left, shadowOf(mediaPlayer).getLeftVolume(), 0.001f);
        assertEquals(right, shadowOf(mediaPlayer).getRightVolume(), 0.001f);
    }

    /** The MediaPlayer under one of an AudioExoPlayer's two McExoPlayers. */
    private static MediaPlayer mediaPlayer(Object owner, String track) throws Exception {
        // A BasePlaybackManager holds its AudioExoPlayer in mPlayer, while an AudioExoPlayer
        // passed in is used as it is.
        Object audioPlayer = owner instanceof BasePlaybackManager ? field(owner, "mPlayer") : owner;
        return (MediaPlayer) field(field(field(audioPlayer, track), "mPlayer"), "mediaPlayer");
    }

    /**
     * getDeclaredField searches only the runtime class's own fields, not its superclasses, so each
     * name must be declared on the object's exact class.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
