/*
 * FetchCallback for Audio250031's stream lookups. A result goes to showTrackInfo. An error runs
 * the failure runnable at once, so the user gets a toast and no info dialog.
 */
package com.renrorel.nissasabyan;

/**
 * Passes track results to the activity and keeps the stream's URL for two error codes only.
 */
final class Audio250031_TrackInfoResultListener implements HtmlTrackInfoTask.FetchCallback {
	final Audio250031 outer;
	final AudioItem item;

	Audio250031_TrackInfoResultListener(Audio250031 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastMetadata result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Any other status code is ignored, and lastBadHtml keeps its previous value.
		switch (statusCode) {
		case HtmlTrackInfoTask.ERROR_HTTP:
		case HtmlTrackInfoTask.ERROR_NO_STATUS:
			// Keep the stream's URL for these error codes
			outer.lastBadHtml = url;
			break;
		}
		// run() is called directly rather than posted, so it executes on whichever thread delivers
		// onError.
		new Audio250031_UnableToGetTrackInfoRunnable(outer).run();
	}
}
