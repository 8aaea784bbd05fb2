// Stand-in for the ExoPlayer build the project uses (a player engine, not served with its methods): renderers are MediaPlayer's own here.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
