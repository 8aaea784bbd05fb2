// Stand-in for the ExoPlayer build the project uses (a player engine, not served with its methods):
// android.media.MediaPlayer plays the media; the audio track hook and the channel map decide which
// sides are heard, checked again every RENDER_INTERVAL_MS while playing, as the engine's audio
// renderer asks the hook for each buffer.
package com.google.android.exoplayer2;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.audio.AudioTrackHook;
import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final long RENDER_INTERVAL_MS = 100;

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ExoPlayer.EventListener> listeners = new CopyOnWriteArrayList<>();
    private int playbackState = ExoPlayer.STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private int channelMap;
    private AudioTrackHook audioTrackHook;

    private final Runnable render = new Runnable() {
        @Override
        public void run() {
            applyVolume();
            handler.postDelayed(this, RENDER_INTERVAL_MS);
        }
    };

    SimpleExoPlayer() {
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public void addListener(ExoPlayer.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(ExtractorMediaSource mediaSource) {
        handler.removeCallbacks(render);
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(mediaSource.getUri().toString());
            mediaPlayer.prepareAsync();
            setPlaybackState(ExoPlayer.STATE_BUFFERING);
        } catch (final Exception e) {
            // Reported later, from the looper, as the engine reports errors from its playback thread.
            playbackState = ExoPlayer.STATE_IDLE;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportError(e.toString());
                }
            });
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Timeline timeline = new Timeline(mp.getDuration());
        for (ExoPlayer.EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, null);
        }
        if (playWhenReady) {
            start();
        }
        setPlaybackState(ExoPlayer.STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(render);
        setPlaybackState(ExoPlayer.STATE_ENDED);
    }

    /**
     * Only the error reaches listeners here; the library also tells them the state went to idle.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(render);
        playbackState = ExoPlayer.STATE_IDLE;
        reportError("what " + what + ", extra " + extra);
        return true;
    }

    /**
     * Listeners hear of a change only while the state is ready here, whereas the library tells
     * them of a changed playWhenReady in any state.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (playbackState != ExoPlayer.STATE_READY) {
            return;
        }
        if (playWhenReady) {
            start();
        } else {
            handler.removeCallbacks(render);
            mediaPlayer.pause();
        }
        setPlaybackState(ExoPlayer.STATE_READY);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * A seek before preparation is dropped here, whereas the library keeps it as a pending
     * position.
     */
    public void seekTo(long positionMs) {
        if (isPrepared()) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    /**
     * Gives 0 while unprepared, where the library gives C.TIME_UNSET for an unknown duration.
     */
    public long getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Listeners are not told of the move to idle here, unlike the library, which calls
     * onPlayerStateChanged.
     */
    public void stop() {
        handler.removeCallbacks(render);
        mediaPlayer.reset();
        playbackState = ExoPlayer.STATE_IDLE;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
        released = true;
    }

    public void setVolume(float volume) {
        setVolume(volume, volume);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        applyVolume();
    }

    /**
     * 0 plays both sides, 1 the left side only, 2 the right side only.
     */
    public void setChannelMap(@C.ChannelMap int channelMap) {
        this.channelMap = channelMap;
        applyVolume();
    }

    public void setAudioTrackHook(AudioTrackHook audioTrackHook) {
        this.audioTrackHook = audioTrackHook;
        applyVolume();
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        mediaPlayer.setDisplay(surfaceView == null ? null : surfaceView.getHolder());
    }

    public void setVideoTextureView(TextureView textureView) {
        SurfaceTexture texture = textureView == null ? null : textureView.getSurfaceTexture();
        mediaPlayer.setSurface(texture == null ? null : new Surface(texture));
    }

    private boolean isPrepared() {
        return playbackState == ExoPlayer.STATE_READY || playbackState == ExoPlayer.STATE_ENDED;
    }

    private void start() {
        mediaPlayer.start();
        handler.removeCallbacks(render);
        handler.post(render);
    }

    /**
     * An intercepting hook takes the audio from this player, so neither side is heard.
     */
    private void applyVolume() {
        if (released) {
            return;
        }
        boolean intercepted = audioTrackHook != null && audioTrackHook.needIntercept();
        mediaPlayer.setVolume(intercepted || channelMap == 2 ? 0 : leftVolume,
                intercepted || channelMap == 1 ? 0 : rightVolume);
    }

    private void setPlaybackState(int playbackState) {
        this.playbackState = playbackState;
        for (ExoPlayer.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void reportError(String message) {
        ExoPlaybackException error = new ExoPlaybackException(message);
        for (ExoPlayer.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }
}
