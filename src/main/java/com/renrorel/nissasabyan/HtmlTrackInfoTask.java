/*
 * Fetches a Shoutcast status page off the main thread, flattens it to text and hands the outcome
 * to a FetchCallback on the main thread. doInBackground keeps the stream URL and, on failure, an
 * error code in fields. onPostExecute reads those fields to choose onResult or onError, so one
 * task serves exactly one execute() call.
 */
package com.renrorel.nissasabyan;

import android.text.Html;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status line from the stream server's /7.html page. A page
 * that fails is reported with the stream's URL, so the screen can skip it next time.
 */
class HtmlTrackInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /** The page holds no status line. */
    static final int ERROR_NO_STATUS = -1;
    /** The server could not be reached. */
    private static final int ERROR_NO_ANSWER = -2;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -3;

    interface FetchCallback {

        void onResult(ShoutcastMetadata metadata);

        /** url is the stream's URL as given to execute(); code -1: no status line, -2: no answer, -3: HTTP error. */
        void onError(String url, int code);
    }

    private final FetchCallback callback;
    private String url;
    /**
     * Has meaning only when doInBackground returned null; it stays 0 otherwise.
     */
    private int error;

    HtmlTrackInfoTask(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast serves the page, not the stream, only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return null;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                // Lines are joined without separators; Html.fromHtml below resolves the tags and
                // entities, leaving plain text.
                while ((line = reader.readLine()) != null)
                    page.append(line);
            } finally {
                reader.close();
            }
            return new ShoutcastMetadata(Html.fromHtml(page.toString()).toString().trim());
        } catch (IOException e) {
            error = ERROR_NO_ANSWER;
            return null;
        } catch (IllegalArgumentException e) {
            error = ERROR_NO_STATUS;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata != null)
            callback.onResult(metadata);
        else
            callback.onError(url, error);
    }
}
