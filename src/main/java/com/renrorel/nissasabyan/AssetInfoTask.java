/*
 * Background task that reads a bundled sound's tags with MediaMetadataRetriever off the main
 * thread. It builds a TrackInfo from the retriever, or null on failure, and hands it to the
 * callback on the main thread. The descriptor is closed after the read, so each one serves a
 * single execution.
 */
package com.renrorel.nissasabyan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the metadata of a bundled sound through its AssetFileDescriptor. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is used; its start offset and length pick the sound out of the packed
            // asset file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An unreadable source makes setDataSource throw an unchecked exception, and the
            // callback then gets null.
            return null;
        } finally {
            try {
                // Runs on success and on failure alike, freeing the retriever before closing the
                // descriptor.
                retriever.release();
                files[0].close();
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
