package com.raltatia.datacollection.interrupters;

import com.raltatia.datacollection.schedules.ScheduleManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * A session begins with its event. A session schedule measures on it; as a routine's
 * interrupter it stops the routine's running schedule.
 */
public class Session {
    /**
     * Keyed by event and guarded by the class lock in get.
     */
    private static final Map<ScheduleManager.Event, Session> sessions =
            new EnumMap<>(ScheduleManager.Event.class);

    public final ScheduleManager.Event event;

    private Session(ScheduleManager.Event event) {
        this.event = event;
    }

    /**
     * One Session per event.
     */
    public static synchronized Session get(ScheduleManager.Event event) {
        // Created lazily. Afterwards the same instance comes back for an event, so sessions can be
        // compared by reference.
        Session session = sessions.get(event);
        if (session == null) {
            session = new Session(event);
            sessions.put(event, session);
        }
        return session;
    }
}
