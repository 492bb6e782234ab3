package com.renrorel.nissasabyan;

final class Audio250033$17 implements InfoCallback
{

    final Audio250033 audio;
    final AudioItem item;

    Audio250033$17(Audio250033 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio250033.access$5100(audio);
        audio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year blanked so no earlier
        // track's values remain.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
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
        Audio250033.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio250033.access$5300(audio);
        audio.showDialog(2);
    }
}
