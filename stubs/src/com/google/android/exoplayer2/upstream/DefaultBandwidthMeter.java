// Stand-in for the ExoPlayer build the project uses (a player engine, not served with its methods): MediaPlayer measures its own bandwidth.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
