/*
 * Failure path for Audio250035: removes progress dialog 3 and shows a long toast, leaving the
 * trackInfo fields and dialog 2 untouched.
 */
package com.renrorel.nissasabyan;

import android.widget.Toast;

final class Audio250035_UnableToGetTrackInfoRunnable
    implements Runnable
{
    final Audio250035 audio;

    Audio250035_UnableToGetTrackInfoRunnable(Audio250035 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3, then reports the failure with a long toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
