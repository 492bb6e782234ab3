package com.renrorel.nissasabyan;

import android.os.AsyncTask;

/**
 * A screen's track-info fetch: HtmlTrackInfoTask for a live stream, AssetInfoTask for a bundled
 * sound, CacheTrackInfoTask for a saved file. The screen keeps it to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
