/*
 * Robolectric tests of which routines the SDK keeps for a given configuration and when they
 * measure. Most tests adjust the bundled configuration's background section, start collection,
 * then deliver broadcasts and advance the main looper's clock. A measurement is detected by
 * comparing the time of the last location result with the time of the location planted just
 * before, which nextLocation makes unique. The last test drives a one-shot schedule directly and
 * checks the delay to midnight.
 */
package com.raltatia.datacollection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.schedules.ScheduleOneShot;
import com.raltatia.datacollection.sending.DailySendingConfig;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RoutinesTest extends SdkHost {
    /**
     * The starting point for planted location times; each nextLocation call moves it one minute
     * forward.
     */
    private long time = System.currentTimeMillis();

    /** Uses the bundled configuration with the given background values. */
    private void useBackground(Object... keysAndValues) throws Exception {
        // The path is relative, so the tests must run from the module directory.
        JSONObject configuration = new JSONObject(new String(Files.readAllBytes(
                Paths.get("src/main/res/raw/default_config.json")), StandardCharsets.UTF_8));
        JSONObject background = configuration.getJSONObject("content").getJSONObject("config")
                .getJSONObject("background");
        // Arguments come as key and value pairs; an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            background.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // useConfiguration stores and loads the edited configuration and holds off the next
        // download.
        useConfiguration(configuration.toString());
    }

    private void start() throws Exception {
        // startDataCollection only queues a service intent; runStartedServices runs it so that the
        // routines exist when start returns.
        RaltaTiaNdcSdk.startDataCollection(app);
        runStartedServices();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling delivers the broadcast and runs whatever it posts before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock and runs each delayed post that falls due within
        // the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A new last-known location, a minute after the one before. */
    private long nextLocation() {
        time += 60000;
        setLastKnownLocation(50, 8, time);
        return time;
    }

    private static long lastMeasured() {
        // The time of the newest location result, compared with the planted time to tell whether a
        // measurement happened.
        return LocationMeasurementResult.getLastResult().getTime();
    }

    @Test
    public void startKeepsTheRoutinesOfTheConfiguration() throws Exception {
        start();
        assertEquals(SdkEntryTest.BUNDLED_ROUTINES, new TreeSet<>(savedRoutines()));

        // With core and Wi-Fi speed off and the one-shot speed on, only daily, speeds and
        // speeds_oneshot remain.
        useBackground("core_enabled", false, "speed_wifi_enabled", false,
                "speed_oneshot_enabled", true);
        start();
        assertEquals(new TreeSet<>(Arrays.asList("daily", "speeds", "speeds_oneshot")),
                new TreeSet<>(savedRoutines()));

        // With both speed tests off, the core routines remain and no speed routine is kept.
        useBackground("speed_cell_enabled", false, "speed_wifi_enabled", false);
        start();
        assertEquals(new TreeSet<>(Arrays.asList("calls", "cells", "daily", "in_call",
                "power_session", "screen_session", "wifi")), new TreeSet<>(savedRoutines()));
    }

    @Test
    public void stopRemovesEveryRoutineTheLocationOneToo() throws Exception {
        // With core off and the one-shot on, a screen-on still leads to a measurement within a
        // second.
        useBackground("core_enabled", false, "speed_oneshot_enabled", true);
        start();
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        long measured = nextLocation();
        idleFor(1000);
        assertEquals(measured, lastMeasured());

        // A stop is sent only while a :raltatia process is listed, so one is faked first.
        setRaltaTiaProcessRunning();
        RaltaTiaNdcSdk.stopDataCollection(app);
        runStartedServices();
        assertEquals(Collections.emptySet(), savedRoutines());
        // After the stop, a screen-on followed by 30 s of idling records nothing newer.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        nextLocation();
        idleFor(30000);
        assertEquals(measured, lastMeasured());
    }

    @Test
    public void sessionsMeasureOnTheirBroadcasts() throws Exception {
        start();
        for (Intent intent : Arrays.asList(new Intent(Intent.ACTION_SCREEN_ON),
                phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK),
                new Intent(Intent.ACTION_POWER_CONNECTED))) {
            // Each broadcast opens a session, and the location planted just before it must already
            // be measured once the broadcast has been delivered, with no extra idling.
            long measured = nextLocation();
            broadcast(intent);
            assertEquals(measured, lastMeasured());
        }
    }

    @Test
    public void cellsMeasureEveryPeriodWhileTheScreenIsOnAndInCallEndsWithTheCall()
            throws Exception {
        start();
        // Screen-on leads to one measurement within 1 s and another within the next 15 s. After
        // screen-off, 30 s pass with no new one.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        long measured = nextLocation();
        idleFor(1000);
        assertEquals(measured, lastMeasured());
        measured = nextLocation();
        idleFor(15000);
        assertEquals(measured, lastMeasured());
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        nextLocation();
        idleFor(30000);
        assertEquals(measured, lastMeasured());

        // Going off-hook measures within a second; once the call ends, 30 s pass with no new
        // measurement.
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        measured = nextLocation();
        idleFor(1000);
        assertEquals(measured, lastMeasured());
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        nextLocation();
        idleFor(30000);
        assertEquals(measured, lastMeasured());
    }

    @Test
    public void aSignificantLocationChangeMakesTheWifiRoutineScanNoSoonerThanTheMinimum()
            throws Exception {
        // Scans must be at least 60 s apart.
        useBackground("minimum_wifiscan_interval_ms", 60000);
        start();
        // The Wi-Fi manager gets one result, and the receiver below counts each scan-results
        // broadcast as one scan.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(new ScanResult()));
        final AtomicInteger scans = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans.incrementAndGet();
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        long day = 86400000L;
        Location first = record(10, 10, time + day);
        assertEquals(first, LocationMeasurementResult.getLastResult());
        // The first record triggers the first scan.
        assertEquals(1, scans.get());
        record(10.0004, 10, time + day + 120000);
        // A move of about 1 km, two minutes later by location time, still scans nothing because
        // the main looper's clock has not moved.
        record(10.01, 10, time + day + 120000);
        assertEquals(1, scans.get());
        idleFor(60000);
        // After 60 s of looper time, a move of 0.0004 degrees of latitude, about 44 m from the
        // record before, does not scan, while the next move of about 1 km does.
        record(10.0104, 10, time + day + 240000);
        assertEquals(1, scans.get());
        record(10.02, 10, time + day + 240000);
        assertEquals(2, scans.get());
    }

    private static Location record(double latitude, double longitude, long time) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        LocationMeasurementResult.record(location);
        // Idles so that whatever the record posts runs before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    @Test
    public void aOneShotMeasuresOnceAndTheDailyRoutineStartsAtMidnight() {
        final AtomicInteger measured = new AtomicInteger();
        ScheduleOneShot oneShot = new ScheduleOneShot(ScheduleManager.Event.DEVICE_BOOT, 1000);
        oneShot.addEvent(ScheduleManager.Event.SCREEN_ON);
        oneShot.setMeasurement(new Runnable() {
            @Override
            public void run() {
                measured.incrementAndGet();
            }
        });
        // Boot starts the one-second timer, and the screen-on half a second later finds it already
        // started, so exactly one measurement lands at one second.
        oneShot.onEvent(ScheduleManager.Event.DEVICE_BOOT);
        idleFor(500);
        oneShot.onEvent(ScheduleManager.Event.SCREEN_ON);
        idleFor(500);
        assertEquals(1, measured.get());
        // started stays set after the one-shot fires, so a later screen-on measures nothing more.
        oneShot.onEvent(ScheduleManager.Event.SCREEN_ON);
        idleFor(5000);
        assertEquals(1, measured.get());

        Calendar evening = Calendar.getInstance();
        evening.set(2026, Calendar.MARCH, 3, 23, 0, 0);
        evening.set(Calendar.MILLISECOND, 0);
        // 23:00 local time leaves one hour, 3600000 ms, until midnight.
        assertEquals(3600000L, DailySendingConfig.getStartTime(evening.getTimeInMillis()));
    }
}
