/*
 * Failure path for Audio250041: removes progress dialog 3 and shows a long toast, without opening
 * the info dialog.
 */
package com.renrorel.nissasabyan;

import android.widget.Toast;

final class Audio250041_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio250041 audio;

	Audio250041_UnableToGetTrackInfoRunnable(Audio250041 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Removes dialog 3 and warns with a toast; duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
