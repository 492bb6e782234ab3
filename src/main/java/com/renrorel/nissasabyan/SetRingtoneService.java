/*
 * Handles each start request on its own. onStartCommand picks the sound's source path, binding
 * AudioCacheService first for a non-asset item. A SetSoundTask then opens that source off the main
 * thread, copies it through MediaStore and sets the default for the chosen type. The task's
 * result, null or an error text, decides the broadcast in onPostExecute, which also stops the
 * service for that start's id.
 */
package com.renrorel.nissasabyan;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its sound (a bundled
 * asset from the playlist folder, its saved file, or else its URL) into the shared folder of that
 * type, adds the copy to MediaStore.Audio marked for that type and sets it as the type's default. Then
 * broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends Service {

    /**
     * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE are read from the start intent; RINGTONE_SET and
     * ERROR are the actions of the result broadcast, and an ERROR broadcast carries ERROR_MESSAGE.
     */
    public static final String AUDIO_ITEM = "com.renrorel.nissasabyan.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.renrorel.nissasabyan.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.renrorel.nissasabyan.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.renrorel.nissasabyan.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.renrorel.nissasabyan.SetRingtoneService.ERROR_MESSAGE";

    /**
     * Returning null means clients can only start this service, not bind it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // AUDIO_ITEM must be present, since item is used below without a null check.
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means a ringtone.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item.isAsset()) {
            // Asset items skip the cache: with folder "Audio250030" and uri "tone_1.wav" the task
            // opens asset "Audio250030/tone_1.wav"; a null or empty folder leaves the uri alone as
            // the asset path.
            new SetSoundTask(item, type, startId).execute(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else {
            // The saved file's path is kept by AudioCacheService, which the screen has bound too.
            bindService(new Intent(this, AudioCacheService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The cast expects the binder to be a ServiceBinder holding the
                    // AudioCacheService instance.
                    AudioCacheService cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    // A saved copy wins over the URL; when there is none, the path equals
                    // item.uri, which doInBackground takes as the sign to fetch from the URL.
                    String path = cache.isCached(item.uri) ? cache.getPath(item.uri) : item.uri;
                    // The connection is dropped as soon as the path is read, since the cache is
                    // needed for nothing else.
                    unbindService(this);
                    new SetSoundTask(item, type, startId).execute(path);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, BIND_AUTO_CREATE);
        }
        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // the process dies, so onStartCommand never gets one.
        return START_NOT_STICKY;
    }

    /** Copies the sound at an asset path (an asset item), a file path or the item's URL; gives null or the error. */
    private class SetSoundTask extends AsyncTask<String, Void, String> {

        private final AudioItem item;
        private final int type;
        private final int startId;

        SetSoundTask(AudioItem item, int type, int startId) {
            this.item = item;
            this.type = type;
            this.startId = startId;
        }

        @Override
        protected String doInBackground(String... paths) {
            try {
                // The source is chosen in order: an asset item opens paths[0] from the app's
                // assets; otherwise a path equal to item.uri means no saved copy, so the URL is
                // fetched over HTTP; any other path is the saved file.
                InputStream in = item.isAsset() ? getAssets().open(paths[0]) : paths[0].equals(item.uri)
                        ? ((HttpURLConnection) new URL(item.uri).openConnection()).getInputStream() : new FileInputStream(paths[0]);
                try {
                    // copy runs first and its MediaStore Uri becomes the default for type; in
                    // stays open until both are done.
                    RingtoneManager.setActualDefaultRingtoneUri(SetRingtoneService.this, type, copy(in));
                } finally {
                    in.close();
                }
                // null tells onPostExecute that the sound was set.
                return null;
            } catch (IOException | RuntimeException e) {
                return e.toString();
            }
        }

        private Uri copy(InputStream in) throws IOException {
            // Any type other than notification or alarm goes to the ringtones folder, matching the
            // default in onStartCommand.
            String sharedFolder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The copy keeps the source's last path segment as its name: "tone_1.wav" stays
            // "tone_1.wav", and ".../song.mp3" becomes "song.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For each of the three RingtoneManager types exactly one flag is true, so the copy is
            // marked only for that use and never as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android Q the folder is given as RELATIVE_PATH and MediaStore places the file;
            // before that the full path goes in DATA, so the public folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, sharedFolder);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(sharedFolder);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
            }
            ContentResolver resolver = getContentResolver();
            Uri copy = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert is turned into an IOException so it reaches the same error broadcast.
            if (copy == null)
                throw new IOException("MediaStore refused " + name);
            OutputStream out = resolver.openOutputStream(copy);
            try {
                // Copies in 8 KB chunks until read reports the end with -1.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                    out.write(buffer, 0, count);
            } finally {
                // out is closed even when a read or write fails; in is closed by doInBackground.
                out.close();
            }
            return copy;
        }

        @Override
        protected void onPostExecute(String error) {
            // The result goes out as a broadcast limited to this app's package.
            Intent result = error == null ? new Intent(RINGTONE_SET) : new Intent(ERROR).putExtra(ERROR_MESSAGE, error);
            result.setPackage(getPackageName());
            sendBroadcast(result);
            // stopSelf(startId) stops the service only if no later start has arrived, so each
            // overlapping request can finish.
            stopSelf(startId);
        }
    }
}
