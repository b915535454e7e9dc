/*
 * Formats milliseconds as m:ss with whole seconds, e.g. 125999 gives "2:05"; negative input counts
 * as zero.
 */
package com.taldenix.jazzybsongs;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss; "0:00" for none. */
    static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
