/*
 * TrackInfoCallback for Audio250041. It removes progress dialog 3 and clears the task, pending
 * item and scroll. It then fills the shared fields from the TrackInfo, or blanks the tags on null,
 * and from the item, before opening dialog 2.
 */
package com.renrorel.nissasabyan;

final class Audio250041_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio250041 audio;
	final AudioItem item;

	Audio250041_TrackInfoLoadedCallback(Audio250041 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	final public void onInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		// The request has ended once this result arrives, so both references are released.
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year empty; title and
		// description always come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Tag data carries no stream status, so this field is always emptied here.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
