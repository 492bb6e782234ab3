/*
 * Runs once on the owning screen, writing straight into its fields before showing the dialog.
 */
package com.renrorel.nissasabyan;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * stay empty.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio250037 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable (Audio250037 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run () {
        // Dialog 3 is removed and the task and pending item are cleared, so the screen holds no
        // fetch in flight.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        // Every field is set before showDialog(2), so the dialog is built from this item alone.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The kept scroll position resets to 0 for the new item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
