/*
 * Takes one snapshot of three metadata strings from a retriever; nothing is read from it later.
 */
package com.renrorel.nissasabyan;

import android.media.MediaMetadataRetriever;

/** Artist, album and year of a sound file; null where the file has none. */
class TrackInfo {

    String artist;
    String album;
    String year;

    /**
     * The retriever must already have its data source set; a key the file lacks gives null.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
