// Stand-in for the ExoPlayer build the project uses (a player engine, not served with its methods): the buffering rules a player asks.
package com.google.android.exoplayer2;

public interface LoadControl {
    boolean shouldContinueLoading(long bufferedDurationUs);

    boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering);
}
