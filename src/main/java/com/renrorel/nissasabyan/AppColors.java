/*
 * Static helpers that read the accent colour from the given context's theme and the app's name
 * from its string resources.
 */
package com.renrorel.nissasabyan;

import android.content.Context;

/** The app's default colour and the name the share texts use with it. */
public class AppColors {

    /** @return the theme's accent colour */
    public static int getDefaultColor(Context context) {
        // The colour is resolved against the theme of the context passed in.
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** @return the app's name; the share text is plain, so the colour does not show in it */
    public static String getDisplayName(Context context, int color) {
        return context.getString(R.string.app_name);
    }
}
