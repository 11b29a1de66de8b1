/*
 * Holds unit lengths in milliseconds and seconds, plus helpers that turn a whole count of days,
 * hours, minutes or seconds into milliseconds.
 */
package org.quavilia.taxi42.util;

public class DateTimeConstants {

    public static final long DAY_MS = 86_400_000;
    public static final long HOUR_MS = 3_600_000;
    public static final long MINUTE_MS = 60_000;
    public static final long SECOND_MS = 1_000;

    public static final int DAY_S = 86_400;
    public static final int HOUR_S = 3_600;
    public static final int MINUTE_S = 60;
    public static final int SECOND_S = 1;

    public static long daysMS(int days) {
        // The int count is widened to long before multiplying, so 30 days gives 2,592,000,000 with
        // no int overflow.
        return days * DAY_MS;
    }

    public static long hoursMS(int hours) {
        return hours * HOUR_MS;
    }

    public static long minutesMS(int minutes) {
        return minutes * MINUTE_MS;
    }

    public static long secondsMS(int seconds) {
        return seconds * SECOND_MS;
    }
}
