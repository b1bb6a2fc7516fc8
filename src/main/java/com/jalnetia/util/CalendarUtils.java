/*
 * Static helper that gives a fresh Calendar for the start of today in the default time zone, which
 * callers can then move with add or set.
 */
package com.jalnetia.util;

import java.util.Calendar;

public final class CalendarUtils {

    private CalendarUtils() {
    }

    /**
     * A new Calendar at the start (local midnight) of the current day; callers may change it.
     */
    public static Calendar today() {
        Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY rather than HOUR, so 0 means midnight whatever the AM/PM field holds.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
