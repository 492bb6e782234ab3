/*
 * Static helpers with no state. The device maker decides whether the app runs on the Amazon store,
 * and links are opened with a fallback.
 */
package com.renrorel.nissasabyan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store helpers for Market208707: which store the app runs on, and opening a store link with a
 * web link as backup.
 */
public class MarketLinks {

    public static boolean isAmazonStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isAlternateStore() {
        return false;
    }

    /** The package id of a "details?id=..." sublink, as Amazon's "android?p=" form; "" when there is none. */
    public static String extractId(String sublink) {
        // Example: "details?id=com.x" parses with the query id "com.x" and gives
        // "android?p=com.x"; a sublink without an id gives "".
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
        return id == null || id.length() == 0 ? "" : "android?p=" + id;
    }

    public static String resolveLink(Context context, String sublink) {
        return "market://" + sublink;
    }

    public static void openLink(Context context, String link, String backupLink) {
        try {
            // If no app handles the store link, the backup link is started instead;
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start either one.
            context.startActivity(viewIntent(link));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(backupLink));
        }
    }

    private static Intent viewIntent(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
