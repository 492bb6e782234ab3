/*
 * Static checks with no state. Storage counts as available only in the MEDIA_MOUNTED state, so
 * read-only storage fails the check.
 */
package com.renrorel.nissasabyan;

import android.os.Environment;

/**
 * The audio cache settings: caching is always on, and cached files need mounted external storage.
 */
public class CacheSettings {

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
