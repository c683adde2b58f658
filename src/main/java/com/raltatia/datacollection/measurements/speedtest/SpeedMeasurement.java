/*
 * Chains two tests over one shared SpeedMeasurementResult: the latency test fills it first, then
 * the upload test adds to it. Each test gets a StageListener before it starts, and two
 * AtomicBooleans stop repeated or concurrent callbacks from advancing a stage twice.
 * ConnectionInfo separately reads the current data network type.
 */
package com.raltatia.datacollection.measurements.speedtest;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.ConfigurationManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the latency test and then the CDN upload test on one result.
 */
public class SpeedMeasurement {
    private final ConfigurationManager configurationManager;

    public SpeedMeasurement(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    /**
     * The latency test's update starts the upload; the upload's update or finish hands the
     * result on. Each stage advances once.
     */
    public void start(final GenericTest.TestListener listener) {
        // Shared by both tests so that latency and upload values end up in one object.
        final SpeedMeasurementResult result = new SpeedMeasurementResult();
        final ParallelHttpLatencyTest latencyTest = new ParallelHttpLatencyTest(configurationManager);
        // The upload uses the background upload duration and the configured thread count, both
        // read once here.
        final CdnUploadTest uploadTest = new CdnUploadTest(
                configurationManager.configuration.getUploadDurationBg(),
                configurationManager.configuration.getUploadThreads(), configurationManager);
        // getAndSet lets only the first latency update start the upload, even when updates race.
        final AtomicBoolean uploadStarted = new AtomicBoolean(false);
        // Every upload update and its finish reach advance, but only the first one passes, so the
        // caller hears onFinish once.
        final AtomicBoolean finished = new AtomicBoolean(false);

        uploadTest.listener = new StageListener() {
            @Override
            void advance(SpeedMeasurementResult stageResult) {
                if (!finished.getAndSet(true)) {
                    // Only onFinish is forwarded; the caller's onUpdate, onSample and onStart are
                    // never called from here.
                    listener.onFinish(stageResult);
                }
            }
        };
        latencyTest.listener = new StageListener() {
            @Override
            public void onUpdate(SpeedMeasurementResult stageResult) {
                // The upload starts on the shared result, not on stageResult.
                if (!uploadStarted.getAndSet(true)) {
                    uploadTest.start(result);
                }
            }
        };
        // Both listeners are set before this line, so no early callback is missed.
        latencyTest.start(result);
    }

    /**
     * Moves on from a stage on its update or finish.
     */
    private abstract static class StageListener implements GenericTest.TestListener {

        /**
         * No-op by default, so a stage that does not override it ignores the events routed here.
         * For the latency stage that includes its finish.
         */
        void advance(SpeedMeasurementResult result) {
        }

        @Override
        public void onUpdate(SpeedMeasurementResult result) {
            advance(result);
        }

        @Override
        public void onSample() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish(SpeedMeasurementResult result) {
            advance(result);
        }
    }

    public static class ConnectionInfo {

        /**
         * TelephonyManager's data network type; NETWORK_TYPE_UNKNOWN when it can't be read.
         */
        public static int getConnectionType() {
            // Any failure here, such as a missing context or permission, falls back to
            // NETWORK_TYPE_UNKNOWN.
            try {
                TelephonyManager telephonyManager = (TelephonyManager) RaltaTiaNdcSdk.appContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                return telephonyManager.getDataNetworkType();
            } catch (Exception e) {
                return TelephonyManager.NETWORK_TYPE_UNKNOWN;
            }
        }
    }
}
