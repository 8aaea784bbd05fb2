// Stand-in for the ExoPlayer build the project uses (a player engine, not served with its methods): no member is called.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
