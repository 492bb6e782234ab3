/*
 * Runnable that ends Audio250041's info request without a lookup result. It removes progress
 * dialog 3 and clears the task and pending item. It then fills the shared fields from the item,
 * resets the scroll and opens dialog 2.
 */
package com.renrorel.nissasabyan;

final class Audio250041_ShowTrackInfoRunnable implements Runnable {
	final Audio250041 audio;
	final AudioItem item;

	Audio250041_ShowTrackInfoRunnable(Audio250041 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Opens dialog 2 from the item alone: title and description are filled, while artist,
		// album, year and shoutcast stay empty.
		audio.removeDialog(3);
		// Both references are dropped so no request stays marked as running.
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		// Each shown track starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
