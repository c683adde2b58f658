package com.raltatia.datacollection.exceptions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.raltatia.datacollection.RaltaTiaNdcSdk;

/**
 * Reads the client credentials from the host app's manifest meta-data. A missing value, or no
 * context yet, gives "" rather than null.
 */
public class ExceptionsProcessor implements ExceptionsInterface {

    @Override
    public String getClientId() {
        return readMetaData("com.raltatia.datacollection.CLIENT_ID");
    }

    @Override
    public String getClientSecret() {
        return readMetaData("com.raltatia.datacollection.CLIENT_SECRET");
    }

    private static String readMetaData(String key) {
        // This is null until the SDK sets appContext. The resulting NullPointerException lands in
        // the catch below.
        Context context = RaltaTiaNdcSdk.appContext;
        try {
            // A NameNotFoundException for the app's own package is caught below as well.
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // getString also gives null when the entry is not a String, such as a numeric
            // meta-data value.
            if (metaData != null && metaData.getString(key) != null) {
                return metaData.getString(key);
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
