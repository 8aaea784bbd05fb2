/*
 * Adds release to the player-state callbacks, for owners that tear the listener down.
 */
package tv.telvador.player;

import com.gcssloop.mcplayer.port.IStateChangedListener;

public interface IPlaybackManager extends IStateChangedListener {
    void release();
}
