// Stand-in for the ExoPlayer build the project uses (a player engine, not served with its methods): a playback error.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
