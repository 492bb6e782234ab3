/*
 * Runnable that opens Audio250035's info dialog for an item without a lookup result. It first
 * removes the progress dialog and drops the task and item references. Then it fills title and
 * description, blanks the other fields and resets the scroll.
 */
package com.renrorel.nissasabyan;

final class Audio250035_ShowTrackInfoRunnable
    implements Runnable
{
    final Audio250035 audio;
    final AudioItem item;

    Audio250035_ShowTrackInfoRunnable(Audio250035 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same display as the info callback but with no lookup result: every field except title
        // and description is blanked.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Cleared along with the task, so no request is left outstanding when the dialog opens.
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The dialog starts at the top for each track.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
