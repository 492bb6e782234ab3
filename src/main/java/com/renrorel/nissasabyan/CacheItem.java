/*
 * A plain mutable record that an AudioCacheStore keeps per URI. A new entry starts with an empty
 * path, zero progress, state NONE and not saved.
 */
package com.renrorel.nissasabyan;

/**
 * One entry of the audio cache: where the file of a remote URI is kept, how far its download got,
 * its state, and whether the file is saved.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String path = "";
    public int progress;
    public CacheItemState state = CacheItemState.NONE;
    public boolean saved;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
