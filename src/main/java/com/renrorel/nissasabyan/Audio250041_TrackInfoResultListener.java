package com.renrorel.nissasabyan;

final class Audio250041_TrackInfoResultListener implements HtmlTrackInfoTask.FetchCallback {
	final Audio250041 audio;
	final AudioItem item;

	Audio250041_TrackInfoResultListener(Audio250041 audio1, AudioItem item1) {
		audio = audio1;
		item = item1;
	}

	@Override
	final public void onResult(ShoutcastMetadata obj) {
		audio.showTrackInfo(item, obj);
	}

	@Override
	final public void onError(String s, int i1) {
		// Only error codes -1 and -3 keep the failing URL in lastBadHtml; any other code is
		// dropped. The info dialog then shows the item alone.
		switch (i1) {

			default:
				break;

			case -1:
			case -3:
				audio.lastBadHtml = s;
				break;
		}
		audio.showTrackInfo(item, ShoutcastMetadata.empty());
	}
}
