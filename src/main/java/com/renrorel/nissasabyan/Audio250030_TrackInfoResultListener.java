/*
 * FetchCallback that Audio250030 uses for a stream's status lookup. A parsed result goes straight
 * to showTrackInfo. An error also ends in showTrackInfo, with empty metadata, after the failing
 * text may be recorded in lastBadHtml.
 */
package com.renrorel.nissasabyan;

/**
 * Passes track results to the activity and keeps the failing URL for two error codes only.
 */
final class Audio250030_TrackInfoResultListener implements HtmlTrackInfoTask.FetchCallback {
	final Audio250030 outer;
	final AudioItem item;

	Audio250030_TrackInfoResultListener(Audio250030 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata result) {
		// The item travels with the listener, so the result is shown for the track that started
		// the fetch.
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String result, int statusCode) {
		// Any other status code is ignored, and lastBadHtml keeps its previous value.
		switch (statusCode) {
		case HtmlTrackInfoTask.ERROR_HTTP:
		case HtmlTrackInfoTask.ERROR_NO_STATUS:
			// Keep the stream URL for these error codes, so it is not fetched again
			outer.lastBadHtml = result;
			break;
		}
		// The info dialog still opens, with the item's own title and description.
		outer.showTrackInfo(item, ShoutcastMetadata.empty());
	}
}
