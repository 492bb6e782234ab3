/*
 * Holds a playlist track's URI, text fields and Type, compares tracks by URI and title, and
 * carries them between components as a Parcelable.
 */
package com.renrorel.nissasabyan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type strings of the track arrays are the Type names in lower case:
 * "asset" (a file under the playlist's asset folder), "remote" (an http file), "live" (a stream)
 * and "m3u" (a remote list, put in its entries' place by PlaylistExpander).
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE, LIVE, M3U;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls, or the same object, are the same track. Otherwise a must be non-null and
        // match b by uri and title.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        // Only uri and title count, so items that differ just in description, artist or type are
        // still the same track.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        // LIVE also counts as remote, so isRemote is true for both network types, while
        // isCacheable holds for REMOTE alone.
        return type == Type.REMOTE || type == Type.LIVE;
    }

    /** A remote file can be saved by the audio cache; a stream can't. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    private static boolean equal(String a, String b) {
        // A null field matches only another null.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel. type is written by
        // name, so it must be set before writing.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads back in write order. type is passed as null and set last, after the three
            // optional strings. Type.valueOf throws IllegalArgumentException for a name that no
            // constant has.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
