/*
 * Adds one flag to MediaPlayer and answers control queries from it. supportsAction is true only
 * for SEEK_TO while seekable is set, and is false until a source marks it.
 */
package com.renrorel.nissasabyan;

import android.media.MediaPlayer;

/**
 * The MediaPlayer AudioService plays through. It tells which controls its current source allows:
 * a live stream has no length to seek in.
 */
public class PlayerControls extends MediaPlayer {
    public enum PlaybackAction { SEEK_TO }

    /** Set by AudioService when a source is prepared. */
    boolean seekable;

    public boolean supportsAction(PlaybackAction action) {
        return action == PlaybackAction.SEEK_TO && seekable;
    }
}
