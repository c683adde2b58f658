/*
 * Bundles what RoutineService runs: a name that keys it, one Schedule wired to run a measurement,
 * and the Sessions that interrupt it. Builder fills a single Routine in place, and build returns
 * that same instance, so setters called after build still change it. The schedule must be set
 * before the routine gets events, since onEvent and stop use it directly.
 */
package com.raltatia.datacollection.routines;

import com.raltatia.datacollection.interrupters.Session;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.schedules.Schedule;
import com.raltatia.datacollection.schedules.ScheduleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A named measurement with the schedule that runs it and the sessions that interrupt it.
 */
public class Routine {
    String name;
    Schedule schedule;
    final List<Session> interrupters = new ArrayList<>();
    /**
     * Defaults to true; RoutineService reads it when saving routine names.
     */
    boolean save = true;

    private Routine() {
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * The schedule is interrupted before it sees the event, so for an event that is both an
     * interrupter and a trigger the interrupt comes first. A Session added twice interrupts twice.
     */
    void onEvent(ScheduleManager.Event event) {
        for (Session interrupter : interrupters) {
            if (interrupter.event == event) {
                schedule.interrupt();
            }
        }
        schedule.onEvent(event);
    }

    /**
     * RoutineService calls this when the routine is replaced or removed.
     */
    void stop() {
        schedule.interrupt();
    }

    public static class Builder {
        private final Routine routine = new Routine();

        public Builder setName(String name) {
            routine.name = name;
            return this;
        }

        public Builder setMeasurementSchedule(final Measurement measurement, Schedule schedule) {
            // Wrapping the measurement in a Runnable lets the schedule run it without knowing its
            // type.
            schedule.setMeasurement(new Runnable() {
                @Override
                public void run() {
                    measurement.measure();
                }
            });
            // Calling this again replaces the schedule, but the earlier schedule keeps its
            // Runnable.
            routine.schedule = schedule;
            return this;
        }

        public Builder addInterrupter(Session session) {
            // Duplicates are kept, because this is a list.
            routine.interrupters.add(session);
            return this;
        }

        /**
         * Keeps the routine out of the saved "routines" preference.
         */
        public Builder doNotSave() {
            routine.save = false;
            return this;
        }

        public Routine build() {
            return routine;
        }
    }
}
