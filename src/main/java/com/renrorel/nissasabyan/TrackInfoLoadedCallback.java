/*
 * Handles a track info result: closes the owner's progress dialog and shows the track-info dialog
 * with the item's title and description. Artist, album and year come from the result when it is
 * non-null and are blank otherwise; the stream field is always blank.
 */
package com.renrorel.nissasabyan;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio250032 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio250032 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio250032.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio250032.DIALOG_SHOW_TRACK_INFO);
	}
}
