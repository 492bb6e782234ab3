/*
 * Saves an AudioCacheMap off the main thread. Each start command flattens the map from the
 * AUDIO_CACHE extra into a Parcel, writes the parcel's raw bytes to the private app file named by
 * the FILENAME extra, and broadcasts the outcome to this package only. Each save is its own
 * AsyncTask, kept in a list until it finishes so that onDestroy can cancel any still running. A
 * finished save stops the service by its own start id.
 */
package com.renrorel.nissasabyan;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Started service that writes the AUDIO_CACHE map to the app's file FILENAME and reports SAVED or
 * ERROR; a save still running when the service is destroyed reports CANCELLED.
 */
public class AudioCacheSaver extends Service {

    /**
     * Saves not yet finished. onStartCommand adds to it, onPostExecute removes from it and
     * onDestroy cancels what is in it, all on the main thread.
     */
    private final ArrayList<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

    /**
     * setPackage keeps the broadcast inside this app. The file name goes with it so that a
     * receiver can tell which save is being reported.
     */
    private void sendResult(final String action, final String fileName) {
        Intent intent = new Intent(action);

        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final AudioCacheMap cache = intent.getParcelableExtra("com.example.audioplayer.extra.AUDIO_CACHE");
        final String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

        tasks.add(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... params) {
                Parcel parcel = Parcel.obtain();

                try {
                    cache.writeToParcel(parcel, 0);

                    // MODE_PRIVATE replaces any earlier file of the same name, so a save always
                    // holds the whole map and never appends to an older one.
                    FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);

                    try {
                        out.write(parcel.marshall());
                    }
                    finally {
                        out.close();
                    }

                    return true;
                }
                catch(IOException e) {
                    return false;
                }
                finally {
                    // Runs on success and on failure, so the obtained Parcel always goes back to
                    // the pool.
                    parcel.recycle();
                }
            }

            @Override
            protected void onPostExecute(final Boolean saved) {
                tasks.remove(this);

                sendResult(saved ? "com.example.audioplayer.AudioCacheSaver.broadcast.SAVED" : "com.example.audioplayer.AudioCacheSaver.broadcast.ERROR", fileName);

                // stopSelf(startId) stops the service only if no later start command has arrived,
                // so a newer save keeps it running.
                stopSelf(startId);
            }

            @Override
            protected void onCancelled(final Boolean saved) {
                sendResult("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED", fileName);
            }
        }.execute());

        // Not sticky, so a service killed mid-save isn't recreated to redo it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for(AsyncTask<?, ?, ?> task : tasks)
            task.cancel(true);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
