/*
 * FetchCallback for Audio250035's stream lookups. Both success and error reach showTrackInfo, the
 * error with empty metadata, so the info dialog opens in either case.
 */
package com.renrorel.nissasabyan;

/**
 * Hands a fetch result for its item back to the activity through showTrackInfo.
 */
final class Audio250035_TrackInfoResultListener implements HtmlTrackInfoTask.FetchCallback
{
    final Audio250035 audio;
    final AudioItem item;

    Audio250035_TrackInfoResultListener(Audio250035 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastMetadata metadata)
    {
        // The item stored at construction names the track the metadata belongs to.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -1 and -3 keep the stream's URL in lastBadHtml; -2 and all other codes change
        // nothing. The info dialog then shows the item alone.
        switch (code)
        {
        case -2: 
        default:
            break;

        case HtmlTrackInfoTask.ERROR_HTTP: 
        case HtmlTrackInfoTask.ERROR_NO_STATUS: 
            // Only the most recent failing URL is kept.
            audio.lastBadHtml = url;
            break;
        }
        audio.showTrackInfo(item, ShoutcastMetadata.empty());
    }
}
