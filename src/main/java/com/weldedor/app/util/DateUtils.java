/*
 * Formats Unix-second strings as dates and millisecond durations as hh:mm:ss text.
 */
package com.weldedor.app.util;

import java.text.SimpleDateFormat;

public class DateUtils {

    public static String date(String time, String format) {
        // The input is whole seconds, scaled to milliseconds below. Non-numeric text throws
        // NumberFormatException. Formatting uses the default locale and time zone.
        Long timestamp = Long.parseLong(time);
        return new SimpleDateFormat(format).format(timestamp * 1000);
    }

    public static String millisFormat(long millis) {
        // Example: 3,725,000 ms is 3725 s, which gives 62 min 5 s, then 1 h 2 min, so the output
        // is "01:02:05". Fractions of a second are dropped, and hours are not capped, so 100 hours
        // prints as "100".
        long i = millis / 1000;
        long second = i, minute = 0, hour = 0;
        if (i >= 60) {
            second = i % 60;
            minute = i / 60;
        }
        if (minute >= 60) {
            hour = minute / 60;
            minute = minute % 60;
        }
        String ftime = "";
        ftime += hour < 10 ? "0" + String.valueOf(hour) + ":" : String.valueOf(hour) + ":";
        ftime += minute < 10 ? "0" + String.valueOf(minute) + ":" : String.valueOf(minute) + ":";
        ftime += second < 10 ? "0" + String.valueOf(second) : String.valueOf(second);
        return ftime;
    }
}
