/*
 * Each reader asks the context's current theme: colours through obtainStyledAttributes on a
 * one-entry attribute array, and styles through resolveAttribute.
 */
package com.renrorel.nissasabyan;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
public class ThemeUtils {

    /** @return the colour the theme gives the attribute, or 0 */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** @return the resource (a style) the theme gives the attribute, or 0 */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references (true), so resourceId is the final resource; an
        // unresolved attribute makes it return false, which gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int theme) {
        // Wraps the context rather than changing it, so the theme applies only to what uses the
        // wrapper.
        return new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryTextColor(Context context) {
        // Passes 0 as the fallback, so a theme without the attribute gives 0, which is fully
        // transparent black.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** @return the theme's secondary text colour, or the given colour if it has none */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // A one-entry array, so the colour is at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        // recycle hands the TypedArray back to the framework; it must come after the read, and the
        // array must not be used again.
        values.recycle();
        return color;
    }
}
