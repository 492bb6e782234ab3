/*
 * Closes the owner's getting-track-info dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.renrorel.nissasabyan;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio250032 owner;

	UnableToGetTrackInfoRunnable(Audio250032 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio250032.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
