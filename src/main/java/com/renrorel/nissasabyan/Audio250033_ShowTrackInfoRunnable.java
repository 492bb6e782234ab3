/*
 * Runnable that ends Audio250033's info request without a lookup result. It closes the progress
 * dialog and clears the task and pending track references. It then fills the shared fields from
 * the item, resets the scroll position and opens the info dialog.
 */
package com.renrorel.nissasabyan;

final class Audio250033_ShowTrackInfoRunnable
    implements Runnable
{
    final Audio250033 audio;
    final AudioItem item;

    Audio250033_ShowTrackInfoRunnable(Audio250033 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same display as the info callback but with no lookup result: every field except title
        // and description is blanked.
        audio.removeDialog(Audio250033.DIALOG_GET_TRACK_INFO);
        // Both references are dropped so nothing is left marked as in progress once the dialog is
        // up.
        audio.trackInfoTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll goes back to 0, so the new track's text starts at the top instead of where
        // the last one was left.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio250033.DIALOG_TRACK_INFO);
    }
}
