/*
 * Throttles Wi-Fi scans by the configuration: it returns without changing anything when scans are
 * disabled or too soon after the last one. Otherwise it requests a scan and stores the access
 * points the system reports.
 */
package com.raltatia.datacollection.measurements;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.measurements.base.Measurement;

import java.util.List;

/**
 * The access points of a Wi-Fi scan, when scans are enabled and the configured minimum interval
 * has passed since the last one.
 */
public class CoreWifiScanMeasurement extends Measurement<List<ScanResult>> {
    /**
     * Boot-relative millis of the last scan that stored results. It is null until then, so the
     * first call is never throttled.
     */
    private Long lastScanTime;

    @Override
    public void measure() {
        Configuration configuration = ConfigurationManager.getInstance().configuration;
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
        // interval is measured reliably.
        long now = SystemClock.elapsedRealtime();
        // With a 30000 ms minimum and a scan at 10000, a call at 35000 returns (25000 < 30000) and
        // a call at 40000 scans.
        if (!configuration.isWifiscanEnabled() || (lastScanTime != null
                && now - lastScanTime < configuration.getMinimumWifiscanIntervalMs())) {
            return;
        }
        try {
            WifiManager wifiManager = (WifiManager) RaltaTiaNdcSdk.appContext
                    .getSystemService(Context.WIFI_SERVICE);
            // startScan only requests a scan, so getScanResults returns what the system holds now,
            // which may be an earlier scan's list.
            wifiManager.startScan();
            lastResult = wifiManager.getScanResults();
            // Set only after success, so a SecurityException leaves the timer unchanged and the
            // next call tries again.
            lastScanTime = now;
        } catch (SecurityException ignored) {
        }
    }
}
