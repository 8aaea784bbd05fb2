// Stand-in for the ExoPlayer build the project uses (a player engine, not served with its methods): MediaPlayer reads the media itself.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
