/*
 * FetchCallback for Audio250041's stream lookups. Both outcomes reach showTrackInfo, an error with
 * empty metadata, so the info dialog opens in either case.
 */
package com.renrorel.nissasabyan;

final class Audio250041_TrackInfoResultListener implements HtmlTrackInfoTask.FetchCallback {
	final Audio250041 audio;
	final AudioItem item;

	Audio250041_TrackInfoResultListener(Audio250041 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	final public void onResult(ShoutcastMetadata metadata) {
		// The item stored at construction names the track the metadata belongs to.
		audio.showTrackInfo(item, metadata);
	}

	@Override
	final public void onError(String url, int code) {
		// Only error codes -1 and -3 keep the failing URL in lastBadHtml; any other code is
		// dropped. The info dialog then shows the item alone.
		switch (code) {

			default:
				break;

			case HtmlTrackInfoTask.ERROR_NO_STATUS:
			case HtmlTrackInfoTask.ERROR_HTTP:
				audio.lastBadHtml = url;
				break;
		}
		audio.showTrackInfo(item, ShoutcastMetadata.empty());
	}
}
