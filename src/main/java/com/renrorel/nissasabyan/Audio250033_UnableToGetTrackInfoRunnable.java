/*
 * Failure path for Audio250033's info request. It closes the fetching dialog and shows a long
 * toast, opening no info dialog and leaving the trackInfo fields as they were.
 */
package com.renrorel.nissasabyan;

import android.widget.Toast;

final class Audio250033_UnableToGetTrackInfoRunnable
    implements Runnable
{
    final Audio250033 audio;

    Audio250033_UnableToGetTrackInfoRunnable(Audio250033 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3, then reports the failure with a long toast.
        audio.removeDialog(Audio250033.DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
