package com.raltatia.datacollection.measurements.invariable;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.raltatia.datacollection.utils.PreferenceManager;

import java.util.UUID;

/**
 * Values that stay the same for this installation, and the saved collection speed.
 */
public class Installation {

    public enum Invariant {
        DEVICE_ID, MODEL, DEVICE_ID_TIME
    }

    /**
     * The device id is a random UUID made on first use and kept, together with the millis it was
     * made at.
     */
    public static synchronized String getValue(Invariant invariant) {
        // MODEL comes from Build and needs no stored state.
        if (invariant == Invariant.MODEL) {
            return Build.MODEL;
        }
        SharedPreferences preferences = PreferenceManager.getPreferences();
        // Both keys go in one commit, so device_id_time is written whenever device_id is. Because
        // the method is synchronized, two threads cannot each make an id.
        if (!preferences.contains("device_id")) {
            // commit() writes synchronously, so the id is on disk before the value is read back.
            preferences.edit()
                    .putString("device_id", UUID.randomUUID().toString())
                    .putString("device_id_time", String.valueOf(System.currentTimeMillis()))
                    .commit();
        }
        // DEVICE_ID_TIME comes back as currentTimeMillis in decimal text, not as a number.
        return preferences.getString(invariant == Invariant.DEVICE_ID ? "device_id"
                : "device_id_time", null);
    }

    /**
     * The CollectionSpeed value saved last; 0 (NONE) when none was.
     */
    public static int getCollectionSpeed() {
        return PreferenceManager.getPreferences().getInt("collection_speed", 0);
    }

    public static void setCollectionSpeed(int speedValue) {
        // commit() is synchronous, so the speed persists before this returns.
        PreferenceManager.getPreferences().edit().putInt("collection_speed", speedValue).commit();
    }

    /**
     * Collection needs the SDK enabled and the fine location permission granted.
     */
    public static boolean isCollectionAllowed(Context context) {
        // Checked on every call, since the permission can be revoked at any time.
        return PreferenceManager.isSdkEnabled()
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
