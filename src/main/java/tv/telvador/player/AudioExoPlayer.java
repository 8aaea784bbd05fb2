/*
 * Drives two McExoPlayer instances behind one MCPlayer, so an accompaniment stream and an
 * original-vocal stream can run side by side and be switched without restarting either. In
 * two-track mode each player carries an AudioTrackHook whose needIntercept reads the shared
 * mPlayAcc flag with opposite sense, so choosing a track only flips that flag. In single-stream
 * mode only mAccPlayer plays, and it gets the caller's view and the caller's own hook. Pause,
 * resume, stop, seek and volume go to both players, while duration, position, play state and the
 * state listener come from mAccPlayer alone.
 */
package tv.telvador.player;

import android.content.Context;
import android.view.SurfaceView;
import android.view.TextureView;

import com.gcssloop.mcplayer.McExoPlayer;
import com.gcssloop.mcplayer.port.IStateChangedListener;
import com.gcssloop.mcplayer.port.MCPlayer;
import com.google.android.exoplayer2.audio.AudioTrackHook;

/**
 * 播放器，可以同时加载两个音轨，实现无缝切换音轨.
 */

public class AudioExoPlayer implements MCPlayer {

    /**
     * Primary player: the accompaniment in two-track mode, the only stream in video mode, and the
     * sole source of timing and state seen by callers.
     */
    private McExoPlayer mAccPlayer;
    /**
     * Starts true, so a view set before play(url) is only stored and gets applied later.
     */
    private boolean isAudioPlayMode = true;// true 表示音轨模式， false 表示 视频模式
    private boolean mPlayAcc = true;// true 表示播放伴奏 ， false 则播放原唱
    /**
     * Secondary player for the original-vocal track; no view is ever passed to it.
     */
    private McExoPlayer mOriPlayer;
    private Context mContext;
    /**
     * At most one of these two views is kept, since setting one clears the other; a texture view
     * wins in setSurface.
     */
    private SurfaceView mUserSurfaceView = null;
    private TextureView mUserTextureView = null;
    /**
     * Caller's hook, installed on mAccPlayer only in video mode; play(url, oriUrl) swaps accHook
     * back in but keeps this field.
     */
    private AudioTrackHook userHook = null;

    /**
     * Answers true while the original track is chosen; oriHook below answers the opposite, so at
     * any moment exactly one of the two hooks reports interception.
     */
    private AudioTrackHook accHook = new SimpleAudioTrackHook() {
        @Override
        public boolean needIntercept() {
            return !mPlayAcc;
        }
    };

    private AudioTrackHook oriHook = new SimpleAudioTrackHook() {
        @Override
        public boolean needIntercept() {
            return mPlayAcc;
        }
    };

    /**
     * Both hooks are installed at once to match the initial state: two-track mode with the
     * accompaniment selected.
     */
    public AudioExoPlayer(Context context) {
        mContext = context;
        mAccPlayer = new McExoPlayer(context);
        mOriPlayer = new McExoPlayer(context);
        mAccPlayer.setAudioTrackHook(accHook);
        mOriPlayer.setAudioTrackHook(oriHook);
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        mUserSurfaceView = surfaceView;
        mUserTextureView = null;
        setSurface();
    }

    public void setTextureView(TextureView textureView) {
        mUserTextureView = textureView;
        mUserSurfaceView = null;
        setSurface();
    }

    /**
     * Single-stream video mode. The mode flag must drop before setSurface, which does nothing in
     * audio mode. mOriPlayer is stopped here, so a track left from play(url, oriUrl) is not heard
     * over the video; pause/stop/seek still reach it.
     */
    @Override
    public void play(String url) {
        mOriPlayer.stop();
        mAccPlayer.setRenderersFactory(mContext, null);
        mAccPlayer.play(url);
        isAudioPlayMode = false;
        mAccPlayer.setAudioTrackHook(userHook);
        setSurface();
    }

    /**
     * Applies the stored view to mAccPlayer only in video mode; with no view stored it hands null
     * to the surface setter.
     */
    private void setSurface() {
        if (mAccPlayer == null || isAudioPlayMode) {
            return;
        }
        if (mUserTextureView != null) {
            mAccPlayer.setTextureView(mUserTextureView);
            return;
        }
        if (mUserSurfaceView != null) {
            mAccPlayer.setSurfaceView(mUserSurfaceView);
        } else {
            mAccPlayer.setSurfaceView(null);
        }
    }

    /**
     * Starts both streams and returns to two-track mode; the hooks are reinstalled because
     * play(url) may have put userHook on mAccPlayer. mPlayAcc is not reset, so the last chosen
     * track carries over to the new song.
     */
    public void play(String url, String oriUrl) {
        mAccPlayer.setRenderersFactory(mContext, null);
        mAccPlayer.play(url);
        mOriPlayer.setRenderersFactory(mContext, null);
        mOriPlayer.play(oriUrl);
        isAudioPlayMode = true;
        mAccPlayer.setAudioTrackHook(accHook);
        mOriPlayer.setAudioTrackHook(oriHook);
    }

    @Override
    public void pause() {
        mAccPlayer.pause();
        mOriPlayer.pause();
    }

    @Override
    public void resume() {
        mAccPlayer.resume();
        mOriPlayer.resume();
    }

    @Override
    public void stop() {
        mAccPlayer.stop();
        mOriPlayer.stop();
    }

    @Override
    public void seekTo(long time) {
        mAccPlayer.seekTo(time);
        mOriPlayer.seekTo(time);
    }

    @Override
    public long getDuration() {
        return mAccPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return mAccPlayer.getCurrentPosition();
    }

    @Override
    public boolean isSupportMultiChannelVolume() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return mAccPlayer.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return mAccPlayer.isPaused();
    }

    @Override
    public void setStateChangedListener(IStateChangedListener stateChangedListener) {
        mAccPlayer.setStateChangedListener(stateChangedListener);
    }

    /**
     * In video mode the map is forwarded and true returned. In two-track mode only 2 selects the
     * original track; every other value, 0 and 1 included, selects the accompaniment, and false is
     * returned. Example: setChannelMap(2) leaves mPlayAcc false, so accHook answers true and
     * oriHook false.
     */
    @Override
    public boolean setChannelMap(int channelMap) {
        if (!isAudioPlayMode) {
            // 针对视频时可以灵活切换声音模式
            mAccPlayer.setChannelMap(channelMap);
            return true;
        }
        // 针对音乐时以暴力切换音轨为主
        switch (channelMap) {
            case 2:
                // 切换为播放原唱
                setPlayAcc(false);
                break;
            default:
                // 切换为播放伴奏
                setPlayAcc(true);
                break;
        }
        return false;
    }

    /**
     * In two-track mode the hook is only stored and takes effect on the next play(url); the result
     * is false in both modes.
     */
    @Override
    public boolean setAudioTrackHook(AudioTrackHook hook) {
        userHook = hook;
        if (!isAudioPlayMode) {
            mAccPlayer.setAudioTrackHook(userHook);
        }
        return false;
    }

    @Override
    public void setVolume(float volume) {
        mAccPlayer.setVolume(volume);
        mOriPlayer.setVolume(volume);
    }

    @Override
    public boolean setVolume(float leftVolume, float rightVolume) {
        mAccPlayer.setVolume(leftVolume, rightVolume);
        mOriPlayer.setVolume(leftVolume, rightVolume);
        return true;
    }

    private void setPlayAcc(boolean playAcc) {
        mPlayAcc = playAcc;
    }

    public boolean isAudioPlayMode() {
        return isAudioPlayMode;
    }


    /**
     * Mutable rectangle holder of left and top offsets plus width and height, with no checks on
     * any value.
     */
    public static class Demension {

        private int left;
        private int top;
        private int width;
        private int height;

        public Demension(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public int getLeft() {
            return left;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public int getTop() {
            return top;
        }

        public void setTop(int top) {
            this.top = top;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        @Override
        public String toString() {
            return "Demension{" +
                    "left=" + left +
                    ", top=" + top +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }
}
