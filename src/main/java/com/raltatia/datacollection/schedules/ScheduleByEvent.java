/*
 * Builds a schedule that measures once on each event added to it: the builder fills the inherited
 * event set, and Schedule.onEvent runs the measurement directly when a matching event arrives.
 */
package com.raltatia.datacollection.schedules;

/**
 * Measures on each of its events.
 */
public class ScheduleByEvent extends Schedule {

    public static Builder getBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ScheduleByEvent schedule = new ScheduleByEvent();

        public Builder addMeasurementEvent(ScheduleManager.Event event) {
            schedule.events.add(event);
            return this;
        }

        public ScheduleByEvent build() {
            return schedule;
        }
    }
}
