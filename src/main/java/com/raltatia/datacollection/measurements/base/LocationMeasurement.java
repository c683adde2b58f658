/*
 * Reads each enabled provider's cached fix without requesting a new one. It keeps the fix with the
 * latest timestamp and records it in LocationMeasurementResult, which can raise schedule events.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;

/**
 * The newest last-known location of the enabled providers.
 */
public class LocationMeasurement extends Measurement<Location> {

    @Override
    public void measure() {
        try {
            LocationManager locationManager = (LocationManager) RaltaTiaNdcSdk.appContext
                    .getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            // Passing true limits the loop to enabled providers.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Fixes with times 1000 and 2000 keep 2000. For equal times the first one seen is
                // kept.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            // When no provider has a fix, the last result stays and no events are raised.
            if (newest != null) {
                lastResult = newest;
                LocationMeasurementResult.record(newest);
            }
        } catch (SecurityException ignored) {
        }
    }
}
