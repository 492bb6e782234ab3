package com.renrorel.nissasabyan;

/**
 * Passes results to the owner. For failure codes -3 and -1 the failing url is kept in
 * lastBadHtml; all other codes are dropped. After a failure the info shows without stream metadata.
 */
final class TrackInfoResultListener implements HtmlTrackInfoTask.FetchCallback {
	final Audio250032 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio250032 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
		case HtmlTrackInfoTask.ERROR_HTTP:
		case HtmlTrackInfoTask.ERROR_NO_STATUS:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
		owner.showTrackInfo(item, ShoutcastMetadata.empty());
	}
}
