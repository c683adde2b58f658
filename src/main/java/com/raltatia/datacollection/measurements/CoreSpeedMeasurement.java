/*
 * Starts a SpeedMeasurement with the shared configuration and returns at once, while the test runs
 * through its callbacks. Only the finish callback stores a result, so getLastResult keeps the
 * previous test's result, or null, until the new test finishes.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.speedtest.GenericTest;
import com.raltatia.datacollection.measurements.speedtest.SpeedMeasurement;
import com.raltatia.datacollection.measurements.speedtest.SpeedMeasurementResult;

/**
 * A speed test: latency, then a CDN upload. The result arrives when the test finishes.
 */
public class CoreSpeedMeasurement extends Measurement<SpeedMeasurementResult> {

    @Override
    public void measure() {
        new SpeedMeasurement(ConfigurationManager.getInstance()).start(
                new GenericTest.TestListener() {
                    // Progress callbacks are ignored, so nothing partial is exposed mid-test.
                    @Override
                    public void onUpdate(SpeedMeasurementResult result) {
                    }

                    @Override
                    public void onSample() {
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish(SpeedMeasurementResult result) {
                        // This runs on whichever thread the test calls back on. Because lastResult
                        // is volatile, other threads see the new value.
                        lastResult = result;
                    }
                });
    }
}
