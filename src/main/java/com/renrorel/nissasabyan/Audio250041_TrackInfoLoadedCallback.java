package com.renrorel.nissasabyan;

final class Audio250041_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio250041 audio;
	final AudioItem item;

	Audio250041_TrackInfoLoadedCallback(Audio250041 audio1, AudioItem item1) {
		audio = audio1;
		item = item1;
	}

	@Override
	final public void onInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year empty; title and
		// description always come from the item.
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
