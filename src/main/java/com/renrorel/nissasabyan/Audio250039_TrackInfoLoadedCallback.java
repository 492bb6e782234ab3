/*
 * TrackInfoCallback for Audio250039. It removes the progress dialog and clears the task and
 * pending item. It then copies the TrackInfo's tags, or blanks them on null, with the item's text
 * into the shared fields, and opens info dialog 2 scrolled to the top.
 */
package com.renrorel.nissasabyan;

final class Audio250039_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio250039 audio;
	final AudioItem item;

	Audio250039_TrackInfoLoadedCallback(Audio250039 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	final public void onInfo(TrackInfo info) {
		audio.removeDialog(3);
		// Both references are cleared first, since the request has ended once this result arrives.
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year empty; title and
		// description always come from the item.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// A tag read gives no stream status, so the shoutcast field is emptied.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
