package com.raltatia.datacollection.schedules;

/**
 * Measures once, the delay after its first start.
 */
public class ScheduleOneShot extends TimeBasedSchedule {

    public ScheduleOneShot(ScheduleManager.Event event, long delay) {
        super(event, delay);
    }

    @Override
    void begin() {
        // Posts measurement itself, so it runs once. Interrupting does not clear started here, so
        // later starts post nothing.
        handler.postDelayed(measurement, delay);
    }
}
