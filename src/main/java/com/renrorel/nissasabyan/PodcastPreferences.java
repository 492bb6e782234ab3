/*
 * Answers player settings without reading the context or any stored value, so every caller gets
 * the same mode.
 */
package com.renrorel.nissasabyan;

import android.content.Context;

/** The player settings. */
public class PodcastPreferences {

    /** @return the player mode; the app has no setting for it, so it streams */
    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
