/*
 * Closes the owner's getting-track-info dialog, fills the owner's track-info fields from the
 * item's title and description alone, with artist, album, year and stream fields blank, then shows
 * the track-info dialog.
 */
package com.renrorel.nissasabyan;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio250032 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio250032 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio250032.DIALOG_GETTING_TRACK_INFO);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio250032.DIALOG_SHOW_TRACK_INFO);
	}
}
