/*
 * Builds a schedule that measures whenever its session's event arrives. setSession adds that event
 * to the inherited set, so Schedule.onEvent runs the measurement at once, and calling setSession
 * twice keeps both events.
 */
package com.raltatia.datacollection.schedules;

import com.raltatia.datacollection.interrupters.Session;

/**
 * Measures each time its session begins.
 */
public class ScheduleBySession extends Schedule {

    public static Builder getBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ScheduleBySession schedule = new ScheduleBySession();

        public Builder setSession(Session session) {
            schedule.events.add(session.event);
            return this;
        }

        public ScheduleBySession build() {
            return schedule;
        }
    }
}
