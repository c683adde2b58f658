package com.raltatia.datacollection.measurements.base;

/**
 * Measures nothing: the daily routine only needs its schedule.
 */
public class EmptyMeasurement extends Measurement<Void> {

    /**
     * Does nothing, so getLastResult stays null.
     */
    @Override
    public void measure() {
    }
}
