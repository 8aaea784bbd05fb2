// Stand-in for the ExoPlayer build the project uses (a player engine, not served with its methods): MediaPlayer selects the tracks itself.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
