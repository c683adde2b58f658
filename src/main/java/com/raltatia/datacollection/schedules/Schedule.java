package com.raltatia.datacollection.schedules;

import java.util.EnumSet;
import java.util.Set;

/**
 * Base of all schedules: each of its events starts it, and by default starting it measures once.
 */
public abstract class Schedule {
    final Set<ScheduleManager.Event> events = EnumSet.noneOf(ScheduleManager.Event.class);
    Runnable measurement;

    /**
     * The routine hands in what measuring means.
     */
    public final void setMeasurement(Runnable measurement) {
        this.measurement = measurement;
    }

    /**
     * Events not in this schedule's set are ignored.
     */
    public final void onEvent(ScheduleManager.Event event) {
        if (events.contains(event)) {
            start();
        }
    }

    /**
     * Subclasses replace this. setMeasurement must have been called before a matching event
     * arrives, since measurement is run without a null check.
     */
    void start() {
        measurement.run();
    }

    /**
     * Stops what the schedule has running.
     */
    public void interrupt() {
    }
}
