package com.raltatia.datacollection.measurements.base;

import android.location.Location;

import com.raltatia.datacollection.schedules.ScheduleManager;

/**
 * The last location measured. Each one raises HAS_RECENT_LOCATION; the first, and then one at
 * least 100 m and 60 s from the last significant one, also raises
 * SIGNIFICANT_LOCATION_AND_TIME_CHANGE.
 */
public class LocationMeasurementResult {
    private static Location lastResult;
    private static Location lastSignificant;

    public static synchronized Location getLastResult() {
        return lastResult;
    }

    public static void record(Location location) {
        boolean significant;
        synchronized (LocationMeasurementResult.class) {
            lastResult = location;
            // Distance in metres and time in ms must both pass. A fix 150 m away but 30 s later is
            // not significant, and neither is one 50 m away after ten minutes.
            significant = lastSignificant == null
                    || (location.distanceTo(lastSignificant) >= 100
                    && location.getTime() - lastSignificant.getTime() >= 60000);
            if (significant) {
                lastSignificant = location;
            }
        }
        // Events are raised outside the synchronized block, so handlers never run while the class
        // lock is held.
        ScheduleManager.notifyEvent(ScheduleManager.Event.HAS_RECENT_LOCATION);
        if (significant) {
            ScheduleManager.notifyEvent(ScheduleManager.Event.SIGNIFICANT_LOCATION_AND_TIME_CHANGE);
        }
    }
}
