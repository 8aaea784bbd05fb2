/*
 * Lets callers drive playback without depending on the engine: they hand it a SurfaceView for
 * video, a URL to play, transport and volume commands and a state listener, and read duration,
 * position and play state back.
 */
package com.gcssloop.mcplayer.port;

import android.view.SurfaceView;

import com.google.android.exoplayer2.audio.AudioTrackHook;

/**
 * The calls a player offers, whatever engine plays the media.
 */
public interface MCPlayer {
    void setSurfaceView(SurfaceView surfaceView);

    void play(String url);

    void pause();

    void resume();

    void stop();

    void setVolume(float volume);

    boolean setVolume(float leftVolume, float rightVolume);

    boolean setChannelMap(int channelMap);

    void seekTo(long timeMs);

    long getDuration();

    long getCurrentPosition();

    boolean isPlaying();

    boolean isPaused();

    boolean setAudioTrackHook(AudioTrackHook audioTrackHook);

    boolean isSupportMultiChannelVolume();

    void setStateChangedListener(IStateChangedListener stateChangedListener);
}
