package com.raltatia.datacollection.measurements.speedtest;

import android.net.TrafficStats;

class SpeedtestUtils {

    /**
     * Bytes sent by the whole device since boot.
     */
    static long getTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    static boolean isTrafficStatsSupported() {
        // UNSUPPORTED (-1) marks devices without these counters.
        return TrafficStats.getTotalTxBytes() != TrafficStats.UNSUPPORTED;
    }
}
