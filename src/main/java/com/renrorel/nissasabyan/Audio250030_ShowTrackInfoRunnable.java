/*
 * Runnable that swaps Audio250030's progress dialog for its track info dialog. Before opening the
 * dialog, it sets the activity's shared trackInfo fields from the item's title and description
 * alone.
 */
package com.renrorel.nissasabyan;

/**
 * Shows the info dialog with only the item's own title and description.
 */
final class Audio250030_ShowTrackInfoRunnable implements Runnable {
	final Audio250030 outer;
	final AudioItem item;

	Audio250030_ShowTrackInfoRunnable(Audio250030 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// removeDialog discards the progress dialog, so it is built afresh the next time it is
		// shown.
		outer.removeDialog(Audio250030.DIALOG_GETTING_TRACK_INFO_ID);
		outer.trackInfoTitle = item.title;
		// The other fields are blanked so none keeps an earlier track's value.
		outer.trackInfoAlbum = "";
		outer.trackInfoArtist = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio250030.DIALOG_TRACK_INFO_ID);
	}
}
