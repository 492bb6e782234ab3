/*
 * Receives the result of one track-info fetch for an item. It always ends by showing that item's
 * info on owner, with either the fetched or the empty metadata.
 */
package com.renrorel.nissasabyan;

/**
 * Stores the stream URL in owner.lastBadHtml only for status codes -3 and -1. Every other error
 * code is ignored. The info dialog then shows the item alone.
 */
final class ItemResultListener implements HtmlTrackInfoTask.FetchCallback {
    final Audio250037 owner;
    final AudioItem item;

    ItemResultListener (Audio250037 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult (ShoutcastMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError (String url, int statusCode) {
        switch (statusCode) {
        // remember the stream URL for these status codes
        case HtmlTrackInfoTask.ERROR_HTTP:
        // ERROR_NO_ANSWER falls through to default, so an unreachable server is not remembered and
        // may be tried again.
        case HtmlTrackInfoTask.ERROR_NO_STATUS:
            owner.lastBadHtml = url;
            break;
        default:
            break;
        }
        owner.showTrackInfo(item, ShoutcastMetadata.empty());
    }
}
