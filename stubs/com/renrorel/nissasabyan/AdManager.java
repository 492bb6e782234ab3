package com.renrorel.nissasabyan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app has no ad network, so this loads and shows nothing and
 * uses no network. The banner slot stays empty.
 */
public class AdManager {

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }

    public static void reset() {
    }
}
