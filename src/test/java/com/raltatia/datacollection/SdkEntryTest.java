/*
 * Robolectric tests of the SDK's entry points: initialisation, starting and stopping collection,
 * restarting from the saved speed, the auto-export flag, a refused service start and the crash
 * handler. Each start or stop goes through the service intent the SDK queues, which
 * runStartedServices then runs. Results are read back from the saved routine set and the
 * preferences.
 */
package com.raltatia.datacollection;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.utils.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SdkEntryTest extends SdkHost {
    /** The routines that the bundled configuration sets up. */
    static final Set<String> BUNDLED_ROUTINES = new TreeSet<>(Arrays.asList("calls", "cells",
            "daily", "in_call", "power_session", "screen_session", "speeds", "speeds_wifi", "wifi"));

    private void start() throws SdkNotInitialisedException {
        RaltaTiaNdcSdk.startDataCollection(app);
        runStartedServices();
    }

    @Test
    public void initialiseStartsTheServiceWithTheStandardTaskOnlyWhenAsked() throws Exception {
        // Asking for collection returns false here and queues a service intent whose task extra is
        // the standard-collection start.
        assertFalse(RaltaTiaNdcSdk.initialiseSdk(app, true));
        assertEquals(CollectionRoutinesService.CollectionRoutineMethod.START_STANDARD_DATA_COLLECTION,
                shadowOf(app).getNextStartedService()
                        .getSerializableExtra(CollectionRoutinesService.YOU_HAVE_A_NEW_TASK));

        // With the field cleared, initialising from an activity must store the application
        // context, not the activity itself.
        RaltaTiaNdcSdk.appContext = null;
        RaltaTiaNdcSdk.initialiseSdk(Robolectric.buildActivity(Activity.class).get(), false);
        assertSame(app, RaltaTiaNdcSdk.appContext);
        // Without collection, the service is still started, but with no task extra.
        assertFalse(shadowOf(app).getNextStartedService()
                .hasExtra(CollectionRoutinesService.YOU_HAVE_A_NEW_TASK));

        try {
            // A null context is reported as SdkNotInitialisedException.
            RaltaTiaNdcSdk.initialiseSdk(null, true);
            fail();
        } catch (SdkNotInitialisedException expected) {
        }
    }

    @Test
    public void startRunsTheConfiguredRoutinesOnlyWithLocationPermission() throws Exception {
        start();
        // A standard start saves collection speed 2 and the enabled flag, and keeps the bundled
        // routines.
        assertEquals(2, Installation.getCollectionSpeed());
        assertTrue(PreferenceManager.getPreferences()
                .getBoolean("pref_data_collection_enabled", false));
        assertEquals(BUNDLED_ROUTINES, new TreeSet<>(savedRoutines()));

        // Without fine location permission, a start keeps no routine.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        assertTrue(savedRoutines().isEmpty());
    }

    @Test
    public void stopIsSentOnlyWhileTheRaltaTiaProcessRunsAndStopsEveryRoutine() throws Exception {
        start();
        RaltaTiaNdcSdk.stopDataCollection(app);
        // With no :raltatia process listed, stop queues no service intent at all.
        assertNull(shadowOf(app).getNextStartedService());

        setRaltaTiaProcessRunning();
        RaltaTiaNdcSdk.stopDataCollection(app);
        runStartedServices();
        // Stopping resets the speed to 0, clears the enabled flag and removes every routine.
        assertEquals(0, Installation.getCollectionSpeed());
        assertFalse(PreferenceManager.getPreferences()
                .getBoolean("pref_data_collection_enabled", true));
        assertTrue(savedRoutines().isEmpty());
    }

    @Test
    public void theSavedSpeedRestartsCollectionOnlyWhenItIsStandard() {
        // With no speed saved, the restart sets up nothing; once speed 2 is saved, it brings back
        // the bundled routines.
        CollectionRoutines.startDataCollectionUsingSavedPref(app);
        runStartedServices();
        assertTrue(savedRoutines().isEmpty());

        Installation.setCollectionSpeed(2);
        CollectionRoutines.startDataCollectionUsingSavedPref(app);
        runStartedServices();
        assertEquals(BUNDLED_ROUTINES, new TreeSet<>(savedRoutines()));
    }

    @Test
    public void autoExportFollowsThePreference() {
        PreferenceManager.getPreferences().edit().putBoolean("autoExport", true).commit();
        assertTrue(CollectionRoutines.isAutoExportEnabled());
        PreferenceManager.getPreferences().edit().putBoolean("autoExport", false).commit();
        assertFalse(CollectionRoutines.isAutoExportEnabled());
    }

    @Test
    public void aStartThatAndroidRefusesReachesTheCaller() throws Exception {
        // A context whose startService throws, as Android does for an app in the background; the
        // exception must reach the caller of startDataCollection.
        Context background = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service: app is in background");
            }
        };
        try {
            RaltaTiaNdcSdk.startDataCollection(background);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void onlyACrashFromTheSdkDisablesCollection() throws Exception {
        start();
        // The test uses the default handler that is in place after start.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Throwable foreign = new IllegalStateException();
        foreign.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("com.example.App", "run", null, 1)});
        // A throwable whose stack holds only app code leaves the SDK enabled.
        handler.uncaughtException(Thread.currentThread(), foreign);
        assertTrue(PreferenceManager.isSdkEnabled());

        Throwable own = new IllegalStateException();
        own.setStackTrace(new StackTraceElement[]{
                new StackTraceElement(RoutineService.class.getName(), "refresh", null, 1)});
        // An SDK frame in the cause of a wrapping exception counts as an SDK crash, so the next
        // start keeps no routine.
        handler.uncaughtException(Thread.currentThread(), new RuntimeException(own));
        start();
        assertTrue(savedRoutines().isEmpty());
    }
}
