package com.raltatia.datacollection.schedules;

import android.os.Handler;
import android.os.Looper;

/**
 * A schedule that measures some time after it starts, on the main looper. Starting it again
 * while it runs changes nothing.
 */
public abstract class TimeBasedSchedule extends Schedule {
    /**
     * Every post runs on the main thread, whichever thread calls start.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delay;
    boolean started;

    TimeBasedSchedule(ScheduleManager.Event event, long delay) {
        events.add(event);
        this.delay = delay;
    }

    public TimeBasedSchedule addEvent(ScheduleManager.Event event) {
        events.add(event);
        return this;
    }

    @Override
    final synchronized void start() {
        // Only the first start posts anything, until a periodic schedule is interrupted.
        if (!started) {
            started = true;
            begin();
        }
    }

    abstract void begin();

    @Override
    public synchronized void interrupt() {
        // Removes every pending post on this schedule's own handler, measurements and ticks alike.
        handler.removeCallbacksAndMessages(null);
    }
}
