/*
 * Runnable that swaps Audio250039's progress dialog 3 for info dialog 2, filling the shared fields
 * from the item alone and resetting the scroll. It leaves the task and pending references as they
 * are.
 */
package com.renrorel.nissasabyan;

final class Audio250039_ShowTrackInfoRunnable implements Runnable {
	final Audio250039 audio;
	final AudioItem item;

	Audio250039_ShowTrackInfoRunnable(Audio250039 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Opens dialog 2 from the item alone: title and description are filled, while artist,
		// album, year and shoutcast stay empty.
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Scroll reset so the dialog opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
