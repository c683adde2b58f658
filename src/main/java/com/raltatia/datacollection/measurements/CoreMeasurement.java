/*
 * Each measure() first runs the inner LocationMeasurement so that its last location is fresh, then
 * asks TelephonyManager for all visible cells. Both values go into one Result, which becomes this
 * measurement's last result.
 */
package com.raltatia.datacollection.measurements;

import android.content.Context;
import android.location.Location;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.base.Measurement;

import java.util.List;

/**
 * The location together with the cells that TelephonyManager sees.
 */
public class CoreMeasurement extends Measurement<CoreMeasurement.Result> {
    /**
     * Owned by this measurement. A call that finds no location leaves its earlier location in
     * place, so a Result can carry an older fix.
     */
    private final LocationMeasurement locationMeasurement = new LocationMeasurement();

    public static class Result {
        public final Location location;
        public final List<CellInfo> cells;

        Result(Location location, List<CellInfo> cells) {
            this.location = location;
            this.cells = cells;
        }
    }

    @Override
    public void measure() {
        // This also records the location globally, which can raise schedule events before the
        // cells are read.
        locationMeasurement.measure();
        try {
            TelephonyManager telephonyManager = (TelephonyManager) RaltaTiaNdcSdk.appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // If reading the cells throws SecurityException, no new Result is stored and the
            // previous one stays.
            lastResult = new Result(locationMeasurement.getLastResult(),
                    telephonyManager.getAllCellInfo());
        } catch (SecurityException ignored) {
        }
    }
}
