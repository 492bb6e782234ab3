/*
 * TrackInfoCallback for Audio250037. It fills the activity's shared trackInfo fields from the
 * TrackInfo, or blanks the tag fields on null, plus the item's title and description. Then it
 * resets the scroll and clears the pending item before showing info dialog 2.
 */
package com.renrorel.nissasabyan;

final class Audio250037_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio250037 owner;
    final AudioItem item;

    Audio250037_TrackInfoLoadedCallback (Audio250037 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo (TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        // The task that produced this result is no longer needed.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // When info is null, artist, album and year become empty strings, not null.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Tags hold no stream status, so this field is always emptied here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each newly shown track starts at the top of the dialog.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared last, after every field for it is set.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
