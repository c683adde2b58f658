package com.raltatia.datacollection.measurements.base;

/**
 * Base of all measurements. A routine calls measure(); the measurement keeps what it measured
 * as its last result.
 */
public abstract class Measurement<T> {
    /**
     * volatile, so a result written on a worker thread is visible to readers on other threads.
     */
    protected volatile T lastResult;

    public abstract void measure();

    public T getLastResult() {
        return lastResult;
    }
}
