/*
 * Holds the tracks of one screen together with a cursor into them; next, previous and shuffle move
 * the cursor according to the repeat and shuffle modes. Three nested helpers create or store
 * instances. PlaylistBuilder works from resource arrays, PlaylistExpander from the same arrays
 * with M3U entries fetched over HTTP, and PlaylistFile keeps a playlist as JSON in private
 * storage. readText is the shared UTF-8 reader for both file and network input.
 */
package com.renrorel.nissasabyan;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current position, the repeat and shuffle modes that move it,
 * and the metadata a PlaylistManager keeps.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL is the user's next; TRACK_ENDED is the player's advance at the end of a track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    /** The asset folder the asset items' uris are relative to: the id up to its last '/'. */
    public String folder;
    public String activityClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state, as the screen last took it over from AudioService. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Used as given rather than copied, and reordered in place by shuffle(); the builder passes in
     * its own copy.
     */
    private final List<AudioItem> items;
    private int currentIndex;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // Example: the id "lists/jazz.json" gives the folder "lists"; a null id, or one without
        // '/', gives "".
        int slash = id == null ? -1 : id.lastIndexOf('/');
        this.folder = slash < 0 ? "" : id.substring(0, slash);
        // An empty list starts with no current track, so getCurrentItem() is null and next()
        // returns false.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when the arrays hold an M3U entry, which only an expansion turns into tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array; an M3U entry with an empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (typeOf(types[i]) == AudioItem.Type.M3U && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    static AudioItem.Type typeOf(String type) {
        // Case and surrounding spaces do not matter ("m3u " is M3U); a name that matches no
        // constant throws IllegalArgumentException.
        return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
    }

    static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> list = new ArrayList<>();
        // The other three arrays must be at least as long as files, or an
        // ArrayIndexOutOfBoundsException is thrown; extra entries in them are ignored.
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
        }
        return list;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An index out of range, -1 included, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "no current track" from matching position -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when a track appears twice.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list by id, whatever its order or position. */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists without ids are never the same, even when they are one object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object. */
    public boolean isIdenticalTo(Playlist other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compares position by position with isSameTrack, so the same tracks in another order
            // give false.
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track: ONE_TRACK stays on the track when it ended, ALL_TRACKS wraps from the
     * last track to the first, OFF stops at the last one. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance repeats the track. A MANUAL next moves on, and at the end of
        // the list ONE_TRACK wraps like ALL_TRACKS. With no current track (-1) the step below
        // moves to 0.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Example with three tracks at index 2: OFF returns false and stays on 2, while ALL_TRACKS
        // and ONE_TRACK move to 0.
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        currentIndex = 0;
        return true;
    }

    /** Moves to the previous track; from the first one only a repeating list wraps to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Shuffles the list in place, so anyone who holds the same list object sees the new order.
        Collections.shuffle(items);
        if (current != null) {
            // The current item is found again by equals. With no current item the index is left as
            // it is, still pointing at no track.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Builds a screen's playlist from its four track arrays. The name is the playlist's id.
     */
    public static class PlaylistBuilder {
        public String name;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /**
         * Collects tracks across addTracks calls; build() copies the list, so one builder can
         * build several playlists.
         */
        private List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // Each call appends its arrays' tracks after those already added.
            items.addAll(toItems(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes)));
            return this;
        }

        public Playlist build() {
            // The name becomes the id, and the folder is derived from it; the title stays null.
            Playlist playlist = new Playlist(name, null, new ArrayList<>(items));
            playlist.activityClassName = activityClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffling happens once, at build time, on the copy; a SEQUENTIAL list keeps the
                // order of the arrays.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files, with the time it was saved. A load that
     * finds cancelMode CANCELLED, or unreadable content, ends without a result and without throwing.
     */
    public static class PlaylistFile {
        public enum CancelMode { NONE, CANCELLED }

        public long timestamp;
        /**
         * Volatile, so a cancel set on another thread is seen by the thread that is loading.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        private final Playlist playlist;
        private JSONObject json;
        /**
         * Together with running this gives the lifecycle: pending until load or save begins,
         * running while it works, then neither.
         */
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Set only by load, when the text is not valid JSON or has no numeric timestamp.
         */
        private boolean failed;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String name) throws IOException {
            started = true;
            running = true;
            try {
                // A missing or unreadable file throws IOException to the caller; only JSON
                // problems are caught below.
                String text = readText(context.openFileInput(name));
                // Cancel is checked once, after the read; a cancelled load leaves json null and
                // timestamp unchanged.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // Needs an earlier load that succeeded, because json is set only then.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    list.add(new AudioItem(item.getString("uri"), item.getString("title"),
                            item.getString("description"), AudioItem.Type.valueOf(item.getString("type"))));
                }
                // Text fields that are missing or null come back as null through text().
                Playlist p = new Playlist(text(json, "id"), text(json, "title"), list);
                p.description = text(json, "description");
                p.author = text(json, "author");
                p.category = text(json, "category");
                p.imageUrl = text(json, "imageUrl");
                p.activityClassName = text(json, "activityClassName");
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // The saved index is restored as it is, without being checked against the number
                // of items.
                p.currentIndex = json.getInt("currentIndex");
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                // Bad JSON and unknown enum names both reach the caller as an IOException.
                throw new IOException(e);
            }
        }

        public void save(Context context, String name) throws IOException {
            started = true;
            running = true;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                // The time is taken before the write and is stored in the file as well as in this
                // field.
                timestamp = System.currentTimeMillis();
                // org.json drops keys whose value is null, and text() reads a missing key as null,
                // so null fields come back as null after a load.
                JSONObject out = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("imageUrl", playlist.imageUrl).put("activityClassName", playlist.activityClassName)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream stream = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key as well as for an explicit null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a manager's playlist from a screen's track arrays, with each M3U entry fetched over
     * HTTP and put in its place by the tracks it lists. build() gives null on failure or cancel.
     */
    public static class PlaylistExpander {
        public String description;
        public String category;
        public String author;
        public String imageUrl;
        private final String id;
        private final String title;
        /**
         * Set by addTracks and required before build(); each addTracks call replaces the previous
         * arrays.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * The connection that fetchM3u is reading, published so that cancel() on another thread
         * can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public Playlist build() {
            started = true;
            running = true;
            try {
                List<AudioItem> list = new ArrayList<>();
                // Cancel is checked before each entry; entries that are not M3U are copied without
                // any network access.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = typeOf(types[i]);
                    if (type == AudioItem.Type.M3U) {
                        // An M3U entry is replaced, at its position, by all the tracks it lists,
                        // which may be none.
                        list.addAll(fetchM3u(files[i], titles[i], descriptions[i]));
                    } else {
                        list.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // A cancel that comes during the last fetch still leaves no playlist, even if that
                // fetch completed.
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(id, title, list);
                playlist.description = description;
                playlist.category = category;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                return playlist;
            } catch (IOException e) {
                // Any fetch failure, a non-200 answer included, discards the whole playlist.
                return null;
            } catch (RuntimeException e) {
                // A read that cancel() breaks off may fail inside the HTTP client unchecked.
                if (!cancelled) throw e;
                return null;
            } finally {
                running = false;
            }
        }

        /** Reads the list's entries as remote tracks, titled by their #EXTINF line or else by the list's title. */
        private List<AudioItem> fetchM3u(String url, String listTitle, String listDescription) throws IOException {
            URL base = new URL(url);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            // Published before the cancelled check below: a cancel() that comes earlier is seen by
            // the check, and one that comes later finds this connection to disconnect.
            connection = c;
            try {
                if (cancelled) {
                    return Collections.emptyList();
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                List<AudioItem> list = new ArrayList<>();
                String entryTitle = null;
                for (String line : readText(c.getInputStream()).split("\\r?\\n")) {
                    line = line.trim();
                    // Example: "#EXTINF:215,Artist - Song" sets the title "Artist - Song" for the
                    // next entry line. "#EXTINF:215", which has no comma, is skipped like any
                    // other '#' line.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        list.add(new AudioItem(new URL(base, line).toString(),
                                entryTitle != null ? entryTitle : listTitle, listDescription, AudioItem.Type.REMOTE));
                        // A title applies to one entry only; later entries without their own
                        // #EXTINF take the list's title.
                        entryTitle = null;
                    }
                }
                return list;
            } finally {
                c.disconnect();
            }
        }

        /** Stops build(): an HTTP read in progress is broken off. */
        public void cancel() {
            // The flag is set first, so build() stops at its next check even when no connection is
            // open.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started;
        }
    }

    /**
     * Reads the whole stream into memory as UTF-8 and closes it, on failure as well.
     */
    static String readText(InputStream stream) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        try {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }
}
