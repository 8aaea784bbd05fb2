// Stand-in for the ExoPlayer build the project uses (a player engine, not served with its methods): the hook asked for each audio buffer.
package com.google.android.exoplayer2.audio;

import android.support.annotation.NonNull;

public interface AudioTrackHook {
    /** True while this player's audio is to be taken from it (and so not heard). */
    boolean needIntercept();

    int write(@NonNull byte[] audioData, int offsetInBytes, int sizeInBytes);

    void defaultChannel(@NonNull byte[] audioData, int offsetInBytes, int sizeInBytes);

    void leftChannel(@NonNull byte[] audioData, int offsetInBytes, int sizeInBytes);

    void rightChannel(@NonNull byte[] audioData, int offsetInBytes, int sizeInBytes);
}
