/*
 * FetchCallback for Audio250033's stream lookups. Both outcomes end in showTrackInfo: a success
 * with the parsed metadata, an error with ShoutcastMetadata.empty(). The info dialog therefore
 * opens either way.
 */
package com.renrorel.nissasabyan;

/**
 * Hands a fetch result for its item back to the activity through showTrackInfo.
 */
final class Audio250033_TrackInfoResultListener implements HtmlTrackInfoTask.FetchCallback
{
    final Audio250033 audio;
    final AudioItem item;

    Audio250033_TrackInfoResultListener(Audio250033 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata)
    {
        // The item given at construction names the track, since the callback itself carries only
        // the metadata.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -1 and -3 keep the failing text in lastBadHtml. Whatever the code, the info
        // dialog then shows without stream status.
        switch (code)
        {
        case -2: 
        default:
            break;

        case HtmlTrackInfoTask.ERROR_HTTP: 
        case HtmlTrackInfoTask.ERROR_NO_STATUS: 
            // Only the latest failing value is kept, since each such error overwrites the field.
            audio.lastBadHtml = url;
            break;
        }
        audio.showTrackInfo(item, ShoutcastMetadata.empty());
    }
}
