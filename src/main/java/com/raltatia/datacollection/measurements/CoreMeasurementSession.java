package com.raltatia.datacollection.measurements;

/**
 * The core measurement taken when a session begins.
 */
public class CoreMeasurementSession extends CoreMeasurement {
}
