/*
 * Reads and writes the SDK's settings in one private SharedPreferences file. The file is opened
 * through RaltaTiaNdcSdk.appContext on every call, so that field must be set before any method
 * here is used.
 */
package com.raltatia.datacollection.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltatia.datacollection.RaltaTiaNdcSdk;

/**
 * The SDK's one private preferences file.
 */
public class PreferenceManager {

    public static SharedPreferences getPreferences() {
        return RaltaTiaNdcSdk.appContext.getSharedPreferences("raltatia_ndc",
                Context.MODE_PRIVATE);
    }

    public static void setSdkEnabled(boolean enabled) {
        // commit writes synchronously, so the flag is stored before the method returns. Since the
        // read defaults to false, the SDK counts as disabled until this has been called.
        getPreferences().edit().putBoolean("sdk_enabled", enabled).commit();
    }

    public static boolean isSdkEnabled() {
        return getPreferences().getBoolean("sdk_enabled", false);
    }

    /**
     * Read back by RemoteConfigurationDownloaderTask to download at most once a day.
     */
    public static void setConfigDownloadTime(long timeMillis) {
        // apply writes to disk in the background, but the new value can be read from the
        // preferences at once.
        getPreferences().edit().putLong("config_download_time", timeMillis).apply();
    }
}
