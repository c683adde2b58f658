/*
 * Base for speed tests: start() fills the shared result, and the notify methods pass progress to
 * an optional listener, doing nothing when none is set.
 */
package com.raltatia.datacollection.measurements.speedtest;

public abstract class GenericTest {
    protected SpeedMeasurementResult result;
    TestListener listener;

    abstract void start(SpeedMeasurementResult result);

    protected final void notifyUpdate() {
        if (listener != null) {
            listener.onUpdate(result);
        }
    }

    protected final void notifySample() {
        if (listener != null) {
            listener.onSample();
        }
    }

    protected final void notifyStart() {
        if (listener != null) {
            listener.onStart();
        }
    }

    protected final void notifyFinish() {
        if (listener != null) {
            listener.onFinish(result);
        }
    }

    /**
     * Callbacks run on whatever thread calls the notify method, such as a timer or worker thread.
     */
    public interface TestListener {
        void onUpdate(SpeedMeasurementResult result);
        void onSample();
        void onStart();
        void onFinish(SpeedMeasurementResult result);
    }
}
