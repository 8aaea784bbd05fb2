/*
 * Receives a player's lifecycle events, one method per event, plus a long time-line value and the
 * Throwable behind an error.
 */
package com.gcssloop.mcplayer.port;

/**
 * Player events, as McExoPlayer reports them.
 */
public interface IStateChangedListener {
    void onPlayerPrepared();

    void onPlayerPlaying();

    void onPlayerPaused();

    void onPlayerLoading();

    void onPlayerStop();

    void onPlayerComplete();

    void onPlayerTimeLineChanged(long timeLine);

    void onPlayerError(Throwable cause);
}
