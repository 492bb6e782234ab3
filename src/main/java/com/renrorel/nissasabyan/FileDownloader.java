/*
 * Downloads files over HTTP in the background for requests sent through onStartCommand, and
 * answers each request with broadcasts. Each request gets a DownloadTask that is stored in
 * downloads under its FROM_URI. A second start for the same URI is therefore dropped while the
 * first is running, and a CANCEL finds the running task through the same key. The task checks the
 * status and content type, announces DOWNLOADING, and copies the body to TO_PATH. Then, on the
 * main thread, it leaves the map, deletes the file unless the download finished, and sends the
 * result. The service stops itself when the last task leaves the map.
 */
package com.renrorel.nissasabyan;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Started service that downloads FROM_URI to TO_PATH, one file at a time, and reports DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR as app-local broadcasts. The CANCEL action stops the
 * download of its FROM_URI and removes the partial file.
 */
public class FileDownloader extends Service {

    /**
     * Holds the running tasks by FROM_URI; it is changed only on the main thread, from
     * onStartCommand and from the tasks' completion callbacks.
     */
    private final HashMap<String, DownloadTask> downloads = new HashMap<>();

    /**
     * Every broadcast echoes the request's FROM_URI, TO_PATH and AUTOPLAY extras so receivers can
     * match it to their request; setPackage limits delivery to this app.
     */
    private void sendResult(final String action, final Intent request, final String errorMessage) {
        Intent intent = new Intent(action);

        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", request.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", request.getStringExtra("com.example.audioplayer.extra.TO_PATH"));
        intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", request.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false));

        if(errorMessage != null)
            intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);

        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");

        // A CANCEL with no running task for its URI, or with no URI at all, does nothing.
        if("com.example.audioplayer.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            DownloadTask task = downloads.get(fromUri);

            if(task != null)
                task.cancel(true);
        }
        else if(fromUri != null && !downloads.containsKey(fromUri)) {
            DownloadTask task = new DownloadTask(intent);

            downloads.put(fromUri, task);
            // Not the serial executor, which the track-info, cache and set-as-sound tasks share.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The system does not restart the service after the process is killed, so pending requests
        // are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // No binding; clients reach the service only through start intents and broadcasts.
        return null;
    }

    /** Returns null once the file is written, else the error message. */
    final class DownloadTask extends AsyncTask<Void, Void, String> {
        private final Intent request;
        private final String fromUri;
        private final String toPath;

        DownloadTask(final Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            this.toPath = request.getStringExtra("com.example.audioplayer.extra.TO_PATH");
        }

        @Override
        protected String doInBackground(final Void... params) {
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();

                String accept = request.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER");

                if(accept != null)
                    connection.setRequestProperty("Accept", accept);

                int code = connection.getResponseCode();

                // A status other than 200 ends with an ERROR broadcast before any DOWNLOADING
                // broadcast is sent.
                if(code != HttpURLConnection.HTTP_OK)
                    return getString(R.string.download_failed_status, code, fromUri);

                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");

                // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg",
                // so the refused list must hold lower-case types without parameters.
                if(type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
                    return getString(R.string.download_refused_type, fromUri, type);

                sendResult("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING", request, null);

                InputStream in = connection.getInputStream();
                // This opens or truncates TO_PATH. The file exists only from this point on, so the
                // delete that follows an earlier error finds nothing.
                OutputStream out = new FileOutputStream(toPath);

                try {
                    byte[] buffer = new byte[8192];

                    // A cancel stops the copy at the next buffer. The task then returns null, but
                    // AsyncTask calls onCancelled instead of onPostExecute, so the partial file is
                    // still removed.
                    for(int count; !isCancelled() && (count = in.read(buffer)) != -1; )
                        out.write(buffer, 0, count);
                }
                finally {
                    out.close();
                    in.close();
                }

                return null;
            }
            catch(IOException e) {
                // Any I/O failure, such as a TO_PATH whose folder is missing, becomes the message
                // in the ERROR broadcast.
                return e.toString();
            }
            finally {
                if(connection != null)
                    connection.disconnect();
            }
        }

        private void finish() {
            downloads.remove(fromUri);

            if(downloads.isEmpty())
                stopSelf();
        }

        @Override
        protected void onPostExecute(final String errorMessage) {
            // The task leaves the map first, so a new start for the same URI is accepted from here
            // on; stopSelf() runs only if no other download remains.
            finish();

            if(errorMessage == null)
                sendResult("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED", request, null);
            else {
                // Deletes whatever was written; after an error that came before the file was
                // opened there is nothing to delete.
                new File(toPath).delete();

                sendResult("com.example.audioplayer.FileDownloader.broadcast.ERROR", request, errorMessage);
            }
        }

        @Override
        protected void onCancelled(final String errorMessage) {
            finish();

            new File(toPath).delete();

            sendResult("com.example.audioplayer.FileDownloader.broadcast.CANCELLED", request, null);
        }
    }
}
