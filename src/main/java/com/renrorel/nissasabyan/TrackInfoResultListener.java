package com.renrorel.nissasabyan;

/**
 * Passes results to the owner. For failure codes -3 and -1 the failing text is kept in
 * lastBadHtml; all other codes are dropped.
 */
final class TrackInfoResultListener implements ResultCallbacks.ResultListener {
	final Audio250032 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio250032 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		owner.onTrackInfoLoaded(item, trackResult);
	}

	@Override
	public final void onFailure(String str, int i) {
		switch (i) {
		case -3:
		case -1:
			owner.lastBadHtml = str;
			break;
		default:
			break;
		}
	}
}
