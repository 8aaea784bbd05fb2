package com.gcssloop.mcplayer;

import com.google.android.exoplayer2.LoadControl;

/**
 * Buffering rules for a TV box: keeps loading while the buffer is under its maximum, starts
 * playback once the minimum is buffered, and asks for a longer minimum after a rebuffer.
 */
public class TvLoadControl implements LoadControl {
    private static final long MAX_BUFFER_US = 30_000_000L;
    private static final long BUFFER_FOR_PLAYBACK_US = 2_500_000L;
    private static final long BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_US = 5_000_000L;

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs) {
        return bufferedDurationUs < MAX_BUFFER_US;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering) {
        return bufferedDurationUs >= (rebuffering ? BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_US : BUFFER_FOR_PLAYBACK_US);
    }
}
