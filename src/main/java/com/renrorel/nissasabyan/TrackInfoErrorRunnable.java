/*
 * Reports a failed track-info request on its owner: it removes the owner's dialog with ID 3, then
 * shows a long toast saying the track info could not be obtained.
 */
package com.renrorel.nissasabyan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio250037 owner;
    
    TrackInfoErrorRunnable (Audio250037 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
