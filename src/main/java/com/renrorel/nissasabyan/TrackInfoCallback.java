/*
 * Lets the track-info readers hand their result back to whoever asked for it.
 */
package com.renrorel.nissasabyan;

/** Receives the file metadata that AssetInfoTask or CacheTrackInfoTask read, on the main thread. */
interface TrackInfoCallback {

    void onInfo(TrackInfo trackInfo);
}
