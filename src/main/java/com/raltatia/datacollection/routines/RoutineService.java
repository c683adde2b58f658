package com.raltatia.datacollection.routines;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the routines by name. Added routines start at the next refresh; removed ones stop at
 * once.
 */
public class RoutineService {
    /**
     * LinkedHashMap keeps insertion order, so routines start and receive events in the order they
     * were added.
     */
    private static final Map<String, Routine> routines = new LinkedHashMap<>();
    /**
     * Routines started since their last add; refresh compares them by identity.
     */
    private static final Map<String, Routine> running = new LinkedHashMap<>();

    /**
     * Replaces a routine of the same name; the old one stops.
     */
    public static synchronized void addRoutine(Routine routine) {
        // stop only touches running, so the new routine waits for the next refresh while the old
        // one stops now.
        routines.put(routine.name, routine);
        stop(routine.name);
        save();
    }

    public static synchronized void remove(String name) {
        routines.remove(name);
        stop(name);
        save();
    }

    /**
     * Starts the routines added since the last refresh. The device has booted by then, so each
     * gets DEVICE_BOOT.
     */
    public static synchronized void refresh() {
        // Registered on every refresh, before any routine receives DEVICE_BOOT.
        ScheduleManager.register(RaltaTiaNdcSdk.appContext);
        for (Routine routine : routines.values()) {
            // An identity check: a routine re-added under the same name is a new object and starts
            // again.
            if (running.get(routine.name) != routine) {
                running.put(routine.name, routine);
                routine.onEvent(ScheduleManager.Event.DEVICE_BOOT);
            }
        }
    }

    public static synchronized void onEvent(ScheduleManager.Event event) {
        // Iterates over a copy, so a routine's event handling can add or remove routines on this
        // thread without breaking the loop.
        for (Routine routine : new ArrayList<>(running.values())) {
            routine.onEvent(event);
        }
    }

    private static void stop(String name) {
        Routine routine = running.remove(name);
        if (routine != null) {
            routine.stop();
        }
    }

    private static void save() {
        // TreeSet gives a sorted set of names without duplicates.
        Set<String> names = new TreeSet<>();
        for (Routine routine : routines.values()) {
            if (routine.save) {
                names.add(routine.name);
            }
        }
        // apply() writes in the background; a fresh set is built on every call.
        PreferenceManager.getPreferences().edit().putStringSet("routines", names).apply();
    }
}
