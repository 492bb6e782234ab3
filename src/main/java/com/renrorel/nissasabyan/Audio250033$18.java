package com.renrorel.nissasabyan;

final class Audio250033$18
    implements Runnable
{
    final Audio250033 audio;
    final AudioItem item;

    Audio250033$18(Audio250033 audio, AudioItem item)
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
        Audio250033.access$5100(audio);
        Audio250033.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio250033.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
