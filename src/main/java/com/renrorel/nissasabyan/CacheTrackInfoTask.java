package com.renrorel.nissasabyan;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the metadata of a saved sound file from its path. */
class CacheTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    CacheTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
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
