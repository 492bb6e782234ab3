/*
 * Turns one server status line into its numeric fields and a title, or stands in as a shared empty
 * record whose numbers are 0 and whose title is empty.
 */
package com.renrorel.nissasabyan;

/**
 * A Shoutcast server's status line (its /7.html page): current listeners, stream status, peak,
 * max and unique listeners, bitrate and song title, comma separated.
 */
class ShoutcastMetadata {

    /**
     * Built once with the private constructor, so all of its fields keep their defaults.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    private ShoutcastMetadata() {
    }

    /** Parses a status line; throws IllegalArgumentException if the text is none. */
    ShoutcastMetadata(String statusLine) {
        // The limit of 7 keeps any commas in the song title inside the last field:
        // "12,1,30,100,8,128,Band - Song" gives 12, 1, 30, 100, 8, 128 and "Band - Song".
        String[] fields = statusLine.split(",", 7);
        if (fields.length < 7)
            throw new IllegalArgumentException("not a status line: " + statusLine);
        // A non-number in the first six fields throws NumberFormatException, which is itself an
        // IllegalArgumentException, so callers catch one type.
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        songTitle = fields[6].trim();
    }

    /** The one instance that stands for "no stream metadata"; screens compare by reference. */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
