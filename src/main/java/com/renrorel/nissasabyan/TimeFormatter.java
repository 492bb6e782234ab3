/*
 * Shows a millisecond count as whole seconds, dropping the remainder.
 */
package com.renrorel.nissasabyan;

import java.util.Locale;

/** Formats a playback time. */
public class TimeFormatter {

    /** @return milliseconds as m:ss, or h:mm:ss from an hour on */
    public static String format(int millis) {
        // Integer division truncates: 61999 ms gives 61 s, shown as "1:01".
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            // 3725000 ms is 3725 s, which is 1 hour, 62 % 60 = 2 minutes and 5 seconds, so
            // "1:02:05"; Locale.US keeps ASCII digits.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Below an hour the minutes are not padded: 599 s gives "9:59".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
