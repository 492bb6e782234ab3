/*
 * Every path is tried even after a failure, but one false from File.delete makes the whole result
 * false. With no paths at all the result is true.
 */
package com.renrorel.nissasabyan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean deleted = true;

        for(String path : paths)
            deleted &= new File(path).delete();

        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // AsyncTask runs this on the main thread, so the callback may touch views.
        callback.onResult(result);
    }
}
