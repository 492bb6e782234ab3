/*
 * TrackInfoCallback for Audio250030 that takes a TrackInfo read from a sound's tags. It clears the
 * pending item, then copies the result and the item's title and description into the activity's
 * shared fields. Last, it swaps the progress dialog for the info dialog.
 */
package com.renrorel.nissasabyan;

/**
 * Handles fetched track info by replacing the progress dialog with the info dialog.
 */
final class Audio250030_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio250030 outer;
	final AudioItem item;

	Audio250030_TrackInfoLoadedCallback(Audio250030 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		// Dialog 3 is shown while the track info is fetched, dialog 2 shows it
		outer.removeDialog(Audio250030.DIALOG_GETTING_TRACK_INFO_ID);
		// The request for this item has ended, so the pending reference is dropped before the
		// fields are filled.
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// A null trackInfo is not treated as a failure: artist, album and year are blanked and
		// dialog 2 is still shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// A file's tags carry no stream status, so the shoutcast field is emptied on this path
		// every time.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// showingTrackInfo is already true when showDialog(2) runs.
		outer.showingTrackInfo = true;
		outer.showDialog(Audio250030.DIALOG_TRACK_INFO_ID);
	}
}
