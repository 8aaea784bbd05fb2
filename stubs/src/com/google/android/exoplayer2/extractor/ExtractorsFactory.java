// Stand-in for the ExoPlayer build the project uses (a player engine, not served with its methods): MediaPlayer extracts the media itself.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
