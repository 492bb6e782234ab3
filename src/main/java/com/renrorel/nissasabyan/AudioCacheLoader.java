/*
 * Started service that loads a saved AudioCacheMap on a background AsyncTask and broadcasts the
 * outcome to this app's own package. Each start reads the file name extra and queues one task. The
 * task reads the whole file into a Parcel and rebuilds the map through AudioCacheMap.CREATOR. When
 * it completes, it sends LOADED or ERROR and stops the service for that startId. Tasks are kept in
 * a list so onDestroy can cancel any still running.
 */
package com.renrorel.nissasabyan;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Started service that reads the map saved by AudioCacheSaver from the app's file FILENAME and
 * reports LOADED with it as AUDIO_CACHE (an empty map while no file exists yet), or ERROR; a load
 * still running when the service is destroyed reports CANCELLED.
 */
public class AudioCacheLoader extends Service {

    /**
     * Touched on the main thread only: onStartCommand adds, onPostExecute removes and onDestroy
     * walks it, so no locking is used.
     */
    private final ArrayList<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

    private void sendResult(final String action, final String fileName, final AudioCacheMap cache) {
        Intent intent = new Intent(action);

        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name goes with every broadcast so a receiver can tell which load it answers.
        intent.putExtra("com.example.audioplayer.extra.FILENAME", fileName);

        // Only LOADED carries a map; ERROR and CANCELLED send the file name alone.
        if(cache != null)
            intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE", cache);

        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String fileName = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

        // Each start queues its own task on AsyncTask's default executor.
        tasks.add(new AsyncTask<Void, Void, AudioCacheMap>() {
            @Override
            protected AudioCacheMap doInBackground(final Void... params) {
                File file = getFileStreamPath(fileName);

                // A map returned here, not null, makes onPostExecute send LOADED.
                if(!file.exists())
                    return new AudioCacheMap();

                Parcel parcel = Parcel.obtain();

                try {
                    // The array is sized from the file's length, and readFully throws EOFException
                    // if the file ends before the array is full.
                    byte[] data = new byte[(int) file.length()];
                    DataInputStream in = new DataInputStream(new FileInputStream(file));

                    try {
                        in.readFully(data);
                    }
                    finally {
                        in.close();
                    }

                    // unmarshall leaves the position at the end of the data, so it is reset to 0
                    // before the map is read back.
                    parcel.unmarshall(data, 0, data.length);
                    parcel.setDataPosition(0);

                    return AudioCacheMap.CREATOR.createFromParcel(parcel);
                }
                catch(IOException | RuntimeException e) {
                    return null;
                }
                finally {
                    // The parcel is recycled on every path, including the failures.
                    parcel.recycle();
                }
            }

            @Override
            protected void onPostExecute(final AudioCacheMap cache) {
                tasks.remove(this);

                if(cache != null)
                    sendResult("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED", fileName, cache);
                else
                    sendResult("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR", fileName, null);

                // stopSelf(startId) stops the service only if no later start has arrived, so a
                // load begun after this one keeps it running.
                stopSelf(startId);
            }

            @Override
            protected void onCancelled(final AudioCacheMap cache) {
                // Runs in place of onPostExecute once onDestroy has cancelled the task.
                sendResult("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED", fileName, null);
            }
        }.execute());

        // With START_NOT_STICKY, a killed process does not restart the service or redeliver the
        // request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for(AsyncTask<?, ?, ?> task : tasks)
            task.cancel(true);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
