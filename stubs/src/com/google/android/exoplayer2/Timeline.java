// Stand-in for the ExoPlayer build the project uses (a player engine, not served with its methods): a single-period timeline with the media's duration.
package com.google.android.exoplayer2;

public class Timeline {
    private final long durationMs;

    public Timeline(long durationMs) {
        this.durationMs = durationMs;
    }

    public int getPeriodCount() {
        return 1;
    }

    public Period getPeriod(int periodIndex, Period period) {
        period.durationMs = durationMs;
        return period;
    }

    public static final class Period {
        private long durationMs;

        public long getDurationMs() {
            return durationMs;
        }
    }
}
