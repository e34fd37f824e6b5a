/*
 * Turns a duration in milliseconds into zero-padded minutes and seconds.
 */
package com.ralberix.declaim.util;

import java.util.Locale;

public class FormatTime {

    /**
     * @param millis 时长(毫秒)
     * @return "mm:ss"
     */
    public static String format(long millis) {
        // Integer division drops the leftover milliseconds: 65999 gives 65 s, printed as "01:05".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
