/*
 * No-op AudioTrackHook base whose needIntercept answers false and write returns 0, while the three
 * channel callbacks do nothing, so subclasses override only what they need.
 */
package tv.telvador.player;

import android.support.annotation.NonNull;

import com.google.android.exoplayer2.audio.AudioTrackHook;

public class SimpleAudioTrackHook implements AudioTrackHook {
    @Override
    public boolean needIntercept() {
        return false;
    }

    @Override
    public int write(@NonNull byte[] audioData, int offsetInBytes, int sizeInBytes) {
        return 0;
    }

    @Override
    public void defaultChannel(@NonNull byte[] audioData, int offsetInBytes, int sizeInBytes) {

    }

    @Override
    public void leftChannel(@NonNull byte[] audioData, int offsetInBytes, int sizeInBytes) {

    }

    @Override
    public void rightChannel(@NonNull byte[] audioData, int offsetInBytes, int sizeInBytes) {

    }
}
