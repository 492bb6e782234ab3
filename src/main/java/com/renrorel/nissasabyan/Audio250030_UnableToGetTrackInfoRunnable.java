/*
 * Runnable that takes Audio250030's progress dialog away and tells the user, with the
 * unable_to_get_track_info string in a long toast, that no info could be had.
 */
package com.renrorel.nissasabyan;

import android.widget.Toast;

/**
 * Failure path: closes progress dialog 3 without opening dialog 2.
 */
final class Audio250030_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio250030 outer;

	Audio250030_UnableToGetTrackInfoRunnable(Audio250030 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio250030.DIALOG_GETTING_TRACK_INFO_ID);
		// The activity itself serves as the toast's context.
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
