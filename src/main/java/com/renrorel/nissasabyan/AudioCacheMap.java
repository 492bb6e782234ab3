/*
 * In-memory store of cache entries keyed by remote URI, implementing AudioCacheStore. Setters
 * create an entry on first use through item(), while getters never create one and fall back to
 * CacheItem.empty(). State changes, unlike progress, path or saved flag alone, are reported to the
 * single listener. On a Parcel the map is a count followed by one record per entry, which CREATOR
 * reads back in the same order.
 */
package com.renrorel.nissasabyan;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.renrorel.nissasabyan.CacheItem.CacheItemState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache held in memory: a CacheItem per remote URI. It travels to AudioCacheSaver and
 * back from AudioCacheLoader as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * At most one listener: setListener replaces the previous one, and null stops notifications.
     */
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: a URI seen for the first time gets a fresh CacheItem stored under it, so
     * later setters update that same object.
     */
    private CacheItem item(final String fromUri) {
        CacheItem item = items.get(fromUri);

        if(item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }

        return item;
    }

    private void notifyStatus(final String fromUri, final CacheItemState status) {
        if(listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    @Override
    public CacheItem getItem(final String fromUri) {
        // Unlike item(), a miss adds nothing, so reads never change what containsItem reports.
        CacheItem item = items.get(fromUri);

        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    @Override
    public void setListener(final AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(final String fromUri, final int progress) {
        // Setting progress alone notifies no one; setProgressStatus is the variant that also
        // reports.
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressStatus(final String fromUri, final int progress, final CacheItemState status) {
        CacheItem item = item(fromUri);

        item.progress = progress;
        item.state = status;

        // The listener is called after both fields are set, so reading the item back shows the new
        // progress and state.
        notifyStatus(fromUri, status);
    }

    @Override
    public void setStatus(final String fromUri, final CacheItemState status) {
        item(fromUri).state = status;

        notifyStatus(fromUri, status);
    }

    @Override
    public void setPath(final String fromUri, final String path) {
        item(fromUri).path = path;
    }

    @Override
    public void setSaved(final String fromUri, final boolean saved) {
        item(fromUri).saved = saved;
    }

    @Override
    public boolean containsItem(final String fromUri) {
        // True for any URI a setter has touched, whether or not the download was saved.
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(final String fromUri) {
        // Reads the saved flag, not the state; an unknown URI answers from CacheItem.empty().
        return getItem(fromUri).saved;
    }

    @Override
    public CacheItemState getStatus(final String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getPath(final String fromUri) {
        return getItem(fromUri).path;
    }

    /** The file in the cache directory for a URI: a hash of the URI with the extension of its file. */
    @Override
    public String getTempPath(final String fromUri) {
        // getLastPathSegment is null for a URI without a path, and dot is then -1.
        String name = Uri.parse(fromUri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;

        // For a URI ending in /a/song.mp3, the segment song.mp3 gives dot 4 and the suffix .mp3,
        // so the file is the hex of the URI's hashCode plus .mp3 in the cache directory. A segment
        // without a dot gives no suffix.
        return new File(getCacheDirPath(), Integer.toHexString(fromUri.hashCode()) + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    /** Each download of a URI goes to the same file, so a new download replaces the old one. */
    @Override
    public String createTempPath(final String fromUri) {
        return getTempPath(fromUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The count comes first so CREATOR knows how many records follow.
        dest.writeInt(items.size());

        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();

            // The field order, key, path, progress, state name and saved flag, must match the
            // reads in createFromParcel.
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            // The state is stored by enum name, so renaming a constant makes valueOf fail on data
            // written before.
            dest.writeString(item.state.name());
            // The boolean is written as the int 1 or 0.
            dest.writeInt(item.saved ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            AudioCacheMap map = new AudioCacheMap();

            // Counts down from the stored size; a count of 0 gives an empty map.
            for(int count = source.readInt(); count > 0; count--) {
                // The key is read first because item() needs it to create the entry the fields go
                // into.
                CacheItem item = map.item(source.readString());

                item.path = source.readString();
                item.progress = source.readInt();
                // valueOf throws IllegalArgumentException for an unknown name, and
                // AudioCacheLoader reports that as ERROR.
                item.state = CacheItemState.valueOf(source.readString());
                // Any nonzero int reads as true.
                item.saved = source.readInt() != 0;
            }

            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
