/*
 * Exposes every loaded setting as a typed getter. It covers the threads, durations and timeouts of
 * the speed tests, the Wi-Fi scan switch and minimum interval, and the delays, periods and
 * switches of the core and speed schedules. It also covers the ping settings, the video test
 * length and the metaId.
 */
package com.raltatia.datacollection.configurations;

/**
 * Typed view of the loaded configuration.
 */
public interface Configuration {

    /**
     * This is the only getter that takes an argument, so the threshold can differ by network type.
     */
    int getServerSelectionLatencyThreshold(int networkType);

    int getPingTimeout();

    int getDownloadThreads();

    int getUploadThreads();

    int getDownloadDurationBg();

    int getDownloadDurationFg();

    int getUploadDurationBg();

    int getUploadDurationFg();

    int getDownloadTimeout();

    int getUploadTimeout();

    int getTargetDtDeltaInterval();

    int getMinimumWifiscanIntervalMs();

    boolean isWifiscanEnabled();

    boolean isSpeedOneshotEnabled();

    int getSpeedOneshotDelayMs();

    int getCoreDelayStandard();

    int getCorePeriodStandard();

    int getSpeedCellDelay();

    int getSpeedCellPeriod();

    int getSpeedWifiDelay();

    int getSpeedWifiPeriod();

    boolean isCoreEnabled();

    boolean isSpeedCellEnabled();

    boolean isSpeedWifiEnabled();

    int getVideoTestLength();

    int getNumPings();

    int getPingWaitTime();

    int getPingMaxDuration();

    int getMetaId();
}
