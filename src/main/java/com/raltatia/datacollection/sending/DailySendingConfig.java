/*
 * Computes how long to wait from a given time until the next local midnight.
 */
package com.raltatia.datacollection.sending;

import java.util.Calendar;

public class DailySendingConfig {

    /**
     * Millis from now to the next local midnight.
     */
    public static long getStartTime(long now) {
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // The day is added after the time is zeroed. At 23:00 this gives 3600000 ms, and at
        // exactly midnight it gives a full day, never zero.
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        return midnight.getTimeInMillis() - now;
    }
}
