/*
 * Repeats the measurement on the main looper. begin posts tick after the delay, and each tick
 * reposts itself one period later before it measures.
 */
package com.raltatia.datacollection.schedules;

/**
 * Once started, measures after the delay and then every period, until interrupted.
 */
public class SchedulePeriodic extends TimeBasedSchedule {
    private final long period;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The next run is posted before measuring, so it is timed from the start of this tick.
            handler.postDelayed(this, period);
            measurement.run();
        }
    };

    public SchedulePeriodic(ScheduleManager.Event event, long delay, long period) {
        super(event, delay);
        this.period = period;
    }

    @Override
    void begin() {
        handler.postDelayed(tick, delay);
    }

    @Override
    public synchronized void interrupt() {
        super.interrupt();
        // Clearing started lets the next matching event start the cycle again.
        started = false;
    }
}
