/*
 * TrackInfoCallback for Audio250035. It removes the progress dialog, drops the finished task, and
 * fills the shared fields from the TrackInfo, or blanks them on null, plus the item. Then it
 * resets the scroll and clears the pending item before opening the info dialog.
 */
package com.renrorel.nissasabyan;

final class Audio250035_TrackInfoLoadedCallback implements TrackInfoCallback
{

    final Audio250035 audio;
    final AudioItem item;

    Audio250035_TrackInfoLoadedCallback(Audio250035 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        // The task has finished, so its handle is released.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year blanked so no earlier
        // track's values remain.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared on this path, which fills no stream metadata.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared last, once every field for this item has been set.
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
