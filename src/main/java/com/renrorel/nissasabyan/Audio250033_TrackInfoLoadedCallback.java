/*
 * TrackInfoCallback for Audio250033 that finishes a tag read. It closes the progress dialog and
 * forgets the running task and the pending track. It then copies the result with the item's title
 * and description into the shared fields, resets the scroll and opens the info dialog.
 */
package com.renrorel.nissasabyan;

final class Audio250033_TrackInfoLoadedCallback implements TrackInfoCallback
{

    final Audio250033 audio;
    final AudioItem item;

    Audio250033_TrackInfoLoadedCallback(Audio250033 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(Audio250033.DIALOG_GET_TRACK_INFO);
        // The task has delivered its result, so the activity's handle to it is cleared.
        audio.trackInfoTask = null;
        audio.pendingTrack = null;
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
        // Each newly shown track starts scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio250033.DIALOG_TRACK_INFO);
    }
}
