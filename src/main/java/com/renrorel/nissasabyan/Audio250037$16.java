package com.renrorel.nissasabyan;

/**
 * Stores the response text in owner.lastBadHtml only for status codes -3 and -1. Every other error
 * code is ignored.
 */
final class ItemResultListener implements TrackInfoRequest.ResultListener {
    final Audio250037 owner;
    final AudioItem item;

    ItemResultListener (Audio250037 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult (TrackResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError (String html, int statusCode) {
        switch (statusCode) {
        // remember the response text for these status codes
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
