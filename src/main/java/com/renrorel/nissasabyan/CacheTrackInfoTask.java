/*
 * Runs doInBackground to pick the source and build a TrackInfo from the retriever. onPostExecute
 * then hands the result to the callback, which gets null when reading failed.
 */
package com.renrorel.nissasabyan;

import android.media.MediaMetadataRetriever;
import java.io.File;
import java.io.IOException;

/** Reads the metadata of a URI's saved copy when one is on disk, else of the URI itself. */
class CacheTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    CacheTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only paths[0] is read. A new AudioCacheMap supplies the temporary path for that URI,
            // which is used when its file exists.
            String saved = new AudioCacheMap().getTempPath(paths[0]);
            retriever.setDataSource(new File(saved).exists() ? saved : paths[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onInfo(trackInfo);
    }
}
