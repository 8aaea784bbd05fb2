// Stand-in for the ExoPlayer build the project uses (a player engine, not served with its methods): constants only.
package com.google.android.exoplayer2;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class C {
    /** 0 plays both sides, 1 the left side only, 2 the right side only. */
    @IntDef({0, 1, 2})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChannelMap {
    }
}
