/*
 * Turns milliseconds into the m:ss text of the time labels.
 */
package com.mivorio.dev759478.app844942;

import java.util.Locale;

/**
 * Formats a playback position or duration for the time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss" (minutes are not capped at 59). A negative time, such as the -1 the
     * player gives when it has none, reads "0:00", as the screens show it.
     */
    public static String format(int ms) {
        // Whole seconds only: 125999 ms gives 125 s, which reads "2:05", and -1 reads "0:00".
        // Locale.US keeps the digits ASCII on every device.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
