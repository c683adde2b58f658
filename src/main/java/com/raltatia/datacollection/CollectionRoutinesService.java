/*
 * Receives collection commands as an enum extra on a started-service intent, waits for a remote
 * configuration download, then applies the command inside the download listener. Starting standard
 * collection builds a set of named measurement routines from the downloaded configuration and
 * registers them with RoutineService; turning off saves a speed of NONE and removes every routine
 * by name. The configuration field is filled in the listener before the command is applied, and
 * getConfiguration fills it from ConfigurationManager if it is still null. The routine names added
 * in configureRoutines and removed in removeAllRoutines are the same eleven strings, so a rename
 * must be made in both places.
 */
package com.raltatia.datacollection;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.configurations.Configuration;
import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.configurations.NetworkConfigurationImplementation;
import com.raltatia.datacollection.configurations.RemoteConfigurationDownloaderTask;
import com.raltatia.datacollection.exceptions.Exceptions;
import com.raltatia.datacollection.exceptions.ExceptionsProcessor;
import com.raltatia.datacollection.interrupters.Session;
import com.raltatia.datacollection.measurements.CoreMeasurement;
import com.raltatia.datacollection.measurements.CoreMeasurementSession;
import com.raltatia.datacollection.measurements.CoreSpeedMeasurement;
import com.raltatia.datacollection.measurements.CoreWifiScanMeasurement;
import com.raltatia.datacollection.measurements.base.EmptyMeasurement;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.routines.CrashCatcher;
import com.raltatia.datacollection.routines.Routine;
import com.raltatia.datacollection.routines.RoutineService;
import com.raltatia.datacollection.schedules.ScheduleByEvent;
import com.raltatia.datacollection.schedules.ScheduleBySession;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.schedules.ScheduleOneShot;
import com.raltatia.datacollection.schedules.SchedulePeriodic;
import com.raltatia.datacollection.schedules.TimeBasedSchedule;
import com.raltatia.datacollection.sending.DailySendingConfig;
import com.raltatia.datacollection.utils.PreferenceManager;

@Expose
public class CollectionRoutinesService extends Service {
    private static final String TAG = CollectionRoutinesService.class.getSimpleName();

    /**
     * Extra key for the CollectionRoutineMethod that says which command to run; onStartCommand
     * schedules no work for an intent that lacks it.
     */
    static final String YOU_HAVE_A_NEW_TASK = "collection_routine_method";

    /**
     * Shared by the listener and configureRoutines; read through getConfiguration so a null value
     * is filled from the ConfigurationManager singleton before use.
     */
    Configuration configuration;


    /**
     * Always starts the service, but only attaches START_STANDARD_DATA_COLLECTION when the flag is
     * true; with no extra the service only sets the application context and returns
     * START_NOT_STICKY. A refused start is rethrown with its cause kept.
     */
    static void startStandardCollection(Context context,
                                        boolean startStandardCollectionIfDisabled) {
        final Intent serviceIntent = new Intent(context, CollectionRoutinesService.class);

        if(startStandardCollectionIfDisabled) {
            serviceIntent.putExtra(CollectionRoutinesService.YOU_HAVE_A_NEW_TASK,
                    CollectionRoutinesService.CollectionRoutineMethod.START_STANDARD_DATA_COLLECTION);
        }

        try {
            context.startService(serviceIntent);
        } catch (IllegalStateException e) {
            throw new IllegalStateException("CollectionRoutinesService not started", e);
        }
    }

    /**
     * The speedValue is what Installation stores as the saved speed; the saved-preference restart
     * compares the stored number against 2, the STANDARD value, so changing these numbers changes
     * which saved speed restarts collection.
     */
    public enum CollectionSpeed {
        NONE(0), SLOWER(1), STANDARD(2), FASTER(3), FASTEST(4);

        public int speedValue;

        CollectionSpeed(int speedNr) {
            this.speedValue = speedNr;
        }
    }

    /**
     * These names must match the names given to routines in configureRoutines.
     */
    static void removeAllRoutines() {
        // Removes each of the eleven routine names that configureRoutines can add, whether or not
        // it is currently registered.
        RoutineService.remove("screen_session");
        RoutineService.remove("power_session");
        RoutineService.remove("cells");
        RoutineService.remove("speeds");
        RoutineService.remove("speeds_wifi");
        RoutineService.remove("wifi");
        RoutineService.remove("daily");
        RoutineService.remove("calls");
        RoutineService.remove("in_call");
        RoutineService.remove("location");
        RoutineService.remove("speeds_oneshot");
    }

    /**
     * Only START_STANDARD_DATA_COLLECTION, START_DATA_COLLECTION_USING_SAVED_PREF and
     * TURN_OFF_DATA_COLLECTION have a case in the listener; the other values reach the default
     * branch, add or remove no routines, and still store pref_data_collection_enabled as true.
     */
    enum CollectionRoutineMethod {
        START_SLOWER_DATA_COLLECTION,
        START_STANDARD_DATA_COLLECTION,
        START_FASTER_DATA_COLLECTION,
        START_FASTEST_DATA_COLLECTION,
        START_DATA_COLLECTION_USING_SAVED_PREF,
        TURN_OFF_DATA_COLLECTION
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; commands arrive only through startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the shared application context before CrashCatcher.init, so anything that reads
        // RaltaTiaNdcSdk.appContext from then on has a value.
        RaltaTiaNdcSdk.appContext = getApplicationContext();

        CrashCatcher.init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // set application context
        RaltaTiaNdcSdk.appContext = getApplicationContext();

        // A null intent or one without the command extra leaves routines unchanged and skips the
        // configuration download.
        if (intent != null && intent.hasExtra(YOU_HAVE_A_NEW_TASK)) {

            final CollectionRoutineMethod collectionRoutineMethod =
                    (CollectionRoutineMethod) intent.getSerializableExtra(YOU_HAVE_A_NEW_TASK);

            // The command is not applied here but in the listener, once the downloader reports a
            // result, so routine building always sees the configuration that ConfigurationManager
            // holds at that point.
            final RemoteConfigurationDownloaderTask remoteConfigurationDownloaderTask =
                    new RemoteConfigurationDownloaderTask(
                            getApplicationContext(),
                            Exceptions.create(new ExceptionsProcessor()),
                            new NetworkConfigurationImplementation(),
                            new RemoteConfigurationListener() {
                                @Override
                                public void onRemoteConfigurationReceived(
                                        Integer remoteDataCollectionStatus) {

                                    // Taken before the switch so configureRoutines and its helpers
                                    // read this configuration rather than an earlier one kept in
                                    // the field.
                                    configuration = ConfigurationManager.getInstance().configuration;

                                    // Stays true for every command except
                                    // TURN_OFF_DATA_COLLECTION, and is written to
                                    // pref_data_collection_enabled after the switch.
                                    boolean newCollectionDataStatus = true;

                                    boolean isNdcFirstUse =
                                            PreferenceManager.getPreferences().getBoolean(
                                                    "ndc_first_use", true);
                                    // On the first command ever handled the SDK is enabled and the
                                    // flag is stored with commit, a synchronous write, so later
                                    // commands see false and skip this step.
                                    if (isNdcFirstUse) {
                                        PreferenceManager.setSdkEnabled(true);
                                        PreferenceManager.getPreferences().edit()
                                                .putBoolean("ndc_first_use",
                                                        false).commit();
                                    }

                                    switch (collectionRoutineMethod) {

                                        case START_STANDARD_DATA_COLLECTION: {
                                            configureRoutines();
                                            break;
                                        }
                                        case START_DATA_COLLECTION_USING_SAVED_PREF: {

                                            // The saved speed decides whether routines come back.
                                            // For example, after a turn-off the stored value is 0,
                                            // so this case matches nothing and no routines are
                                            // added; only a stored 2 rebuilds them.
                                            final int lastCollectionSpeedValue =
                                                    Installation.getCollectionSpeed();

                                            switch (lastCollectionSpeedValue) {
                                                case 2:
                                                    // standard speed was saved last time
                                                    configureRoutines();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        case TURN_OFF_DATA_COLLECTION: {

                                            // Saving NONE before removing routines means a later
                                            // saved-preference restart finds 0 and does not
                                            // rebuild them.
                                            newCollectionDataStatus = false;
                                            // Any exception from saving or removing is dropped, so
                                            // the collection-enabled preference below is still
                                            // written as false.
                                            try {
                                                Installation.setCollectionSpeed(
                                                        CollectionSpeed.NONE.speedValue);
                                                removeAllRoutines();
                                            } catch (Exception e) {
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }

                                    // Written with apply, which stores the value in memory at once
                                    // and writes to disk in the background.
                                    PreferenceManager.getPreferences().edit().putBoolean(
                                            "pref_data_collection_enabled",
                                            newCollectionDataStatus).apply();
                                }
                            });

            remoteConfigurationDownloaderTask.execute();

        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Lazily fills the field from the ConfigurationManager singleton when the listener has not set
     * it.
     */
    private Configuration getConfiguration() {
        if (configuration == null) {
            configuration = ConfigurationManager.getInstance().configuration;
        }
        return configuration;
    }

    /**
     * Saves STANDARD as the collection speed first, even if collection turns out not to be
     * allowed, so a later saved-preference start tries again. Any exception ends the method
     * silently: routines already added stay registered and refresh is skipped.
     */
    final void configureRoutines() {


        try {
            Installation.setCollectionSpeed(CollectionSpeed.STANDARD.speedValue);
            int periodicInterval = getPeriodicInterval();
            int periodicDuration = getPeriodicDuration();


            // When collection is not allowed every routine is removed and the method returns
            // before refresh.
            if (!Installation.isCollectionAllowed(RaltaTiaNdcSdk.appContext)) {
                removeAllRoutines();
                return;
            }


            // When core collection is enabled six session-driven routines are added, otherwise
            // those same six names are removed.
            if (isSessionEnabled()) {
                // screen ON session
                CoreMeasurementSession coreMeasurementSession = new CoreMeasurementSession();
                ScheduleBySession scheduleBySessionScreen = ScheduleBySession
                        .getBuilder()
                        .setSession(Session.get(ScheduleManager.Event.SCREEN_ON))
                        .build();

                RoutineService.addRoutine(Routine.getBuilder()
                        .setName("screen_session")
                        .setMeasurementSchedule(coreMeasurementSession,
                                scheduleBySessionScreen
                        ).build());

                // call session
                coreMeasurementSession = new CoreMeasurementSession();
                ScheduleBySession scheduleCallSession = ScheduleBySession
                        .getBuilder()
                        .setSession(
                                Session.get(ScheduleManager.Event.CALL_STARTED))
                        .build();

                RoutineService.addRoutine(Routine.getBuilder()
                        .setName("calls")
                        .setMeasurementSchedule(coreMeasurementSession,
                                scheduleCallSession
                        ).build());

                // power session
                coreMeasurementSession = new CoreMeasurementSession();
                ScheduleBySession schedulePowerSession = ScheduleBySession.getBuilder()
                        .setSession(
                                Session.get(ScheduleManager.Event.POWER_CONNECTED))
                        .build();
                RoutineService.addRoutine(Routine.getBuilder()
                        .setName("power_session")
                        .setMeasurementSchedule(coreMeasurementSession, schedulePowerSession).build());


                CoreMeasurement coreMeasurement = new CoreMeasurement();

                // Measurements start on SCREEN_ON and repeat using the configured standard
                // interval and duration; the SCREEN_OFF interrupter stops the routine when the
                // screen turns off.
                SchedulePeriodic schedulePeriodic = new SchedulePeriodic(
                        ScheduleManager.Event.SCREEN_ON, periodicInterval,
                        periodicDuration);

                RoutineService.addRoutine(Routine.getBuilder()
                        .setName("cells")
                        .setMeasurementSchedule(coreMeasurement,
                                schedulePeriodic)
                        .addInterrupter(Session.get(ScheduleManager.Event.SCREEN_OFF))
                        .build());

                // periodic measurements during a call
                coreMeasurement = new CoreMeasurement();
                // Same timing as the screen routine, but started by CALL_STARTED and stopped by
                // the CALL_ENDED interrupter.
                schedulePeriodic = new SchedulePeriodic(
                        ScheduleManager.Event.CALL_STARTED, periodicInterval,
                        periodicDuration);

                RoutineService.addRoutine(Routine.getBuilder()
                        .setName("in_call")
                        .setMeasurementSchedule(coreMeasurement,
                                schedulePeriodic)
                        .addInterrupter(Session.get(ScheduleManager.Event.CALL_ENDED))
                        .build());


                // wifi access point scan
                ScheduleByEvent scheduleOnSignificantChange =
                        ScheduleByEvent.getBuilder()
                                .addMeasurementEvent(ScheduleManager.Event.SIGNIFICANT_LOCATION_AND_TIME_CHANGE)
                                .build();

                RoutineService.addRoutine(Routine.getBuilder()
                        .setName("wifi")
                        .setMeasurementSchedule(new CoreWifiScanMeasurement(),
                                scheduleOnSignificantChange)
                        .addInterrupter(Session.get(ScheduleManager.Event.SCREEN_OFF))
                        .build());
            } else {
                // Removes exactly the routines the enabled branch adds, so disabling core
                // collection clears them.
                RoutineService.remove("screen_session");
                RoutineService.remove("calls");
                RoutineService.remove("power_session");
                RoutineService.remove("cells");
                RoutineService.remove("in_call");
                RoutineService.remove("wifi");
            }


            // speed test
            if (getConfiguration().isSpeedCellEnabled()) {
                // The cellular speed test runs on a periodic schedule whose delay and period come
                // from the configuration.
                CoreSpeedMeasurement speedTest = new CoreSpeedMeasurement();

                SchedulePeriodic schedulePeriodic = new SchedulePeriodic(
                        ScheduleManager.Event.DEVICE_BOOT,
                        getConfiguration().getSpeedCellDelay(),
                        getConfiguration().getSpeedCellPeriod());
                // addEvent returns the base schedule type, so the chain is cast back to
                // SchedulePeriodic; each added event is another trigger for the speed test.
                schedulePeriodic = (SchedulePeriodic) schedulePeriodic
                        .addEvent(ScheduleManager.Event.SCREEN_ON)
                        .addEvent(ScheduleManager.Event.CALL_ENDED)
                        .addEvent(ScheduleManager.Event.WIFI_DISCONNECTED)
                        .addEvent(ScheduleManager.Event.HAS_RECENT_LOCATION)
                        .addEvent(ScheduleManager.Event.INTENSIVE_DATA_TRANSFER_OFF);

                // A location routine is added only when core sessions are disabled, and is not
                // saved; when sessions are enabled it is removed. It also depends on the cellular
                // speed test being enabled, since the outer else removes it too.
                if (!isSessionEnabled()) {
                    LocationMeasurement locationMeasurement = new LocationMeasurement();
                    SchedulePeriodic locationSchedule = new SchedulePeriodic(
                            ScheduleManager.Event.SCREEN_ON, getPeriodicInterval(),
                            getPeriodicDuration());

                    Routine routine = Routine.getBuilder()
                            .setName("location")
                            .setMeasurementSchedule(locationMeasurement,
                                    locationSchedule)
                            .addInterrupter(Session.get(ScheduleManager.Event.SCREEN_OFF))
                            .doNotSave()
                            .build();
                    RoutineService.addRoutine(routine);
                } else {
                    RoutineService.remove("location");
                }

                RoutineService.addRoutine(Routine.getBuilder()
                        .setName("speeds")
                        .setMeasurementSchedule(speedTest,
                                schedulePeriodic
                        ).build());
            } else {
                RoutineService.remove("speeds");
                RoutineService.remove("location");
            }


            // one shot speed test
            if (getConfiguration().isSpeedOneshotEnabled()) {
                long oneShotSpeedTestDelay = getConfiguration().getSpeedOneshotDelayMs();
                // A delay of zero or less adds no one-shot routine and also leaves any existing
                // speeds_oneshot routine in place, since removal only happens when the feature is
                // disabled.
                if (oneShotSpeedTestDelay > 0) {
                    ScheduleOneShot scheduleOneShot = new ScheduleOneShot(
                            ScheduleManager.Event.DEVICE_BOOT, oneShotSpeedTestDelay);
                    scheduleOneShot = (ScheduleOneShot) scheduleOneShot
                            .addEvent(ScheduleManager.Event.SCREEN_ON)
                            .addEvent(ScheduleManager.Event.CALL_ENDED)
                            .addEvent(ScheduleManager.Event.WIFI_DISCONNECTED)
                            .addEvent(ScheduleManager.Event.HAS_RECENT_LOCATION)
                            .addEvent(ScheduleManager.Event.INTENSIVE_DATA_TRANSFER_OFF);
                    CoreSpeedMeasurement oneShotSpeedTest = new CoreSpeedMeasurement();
                    RoutineService.addRoutine(Routine.getBuilder()
                            .setName("speeds_oneshot")
                            .setMeasurementSchedule(oneShotSpeedTest,
                                    scheduleOneShot
                            ).build());
                }
            } else {
                RoutineService.remove("speeds_oneshot");
            }


            // wifi speed test
            if (getConfiguration().isSpeedWifiEnabled()) {
                CoreSpeedMeasurement speedTestWifi = new CoreSpeedMeasurement();
                // The wifi speed test uses its own configured delay and period and is also
                // triggered by WIFI_CONNECTED instead of the cellular events.
                TimeBasedSchedule wifiSchedule = new SchedulePeriodic(
                        ScheduleManager.Event.DEVICE_BOOT,
                        getConfiguration().getSpeedWifiDelay(),
                        getConfiguration().getSpeedWifiPeriod())
                        .addEvent(ScheduleManager.Event.SCREEN_ON)
                        .addEvent(ScheduleManager.Event.WIFI_CONNECTED)
                        .addEvent(ScheduleManager.Event.INTENSIVE_DATA_TRANSFER_OFF);
                RoutineService.addRoutine(Routine.getBuilder()
                        .setName("speeds_wifi")
                        .setMeasurementSchedule(speedTestWifi,
                                wifiSchedule
                        ).build());
            } else {
                RoutineService.remove("speeds_wifi");
            }

            // daily routine
            long dailyStartTime = DailySendingConfig.getStartTime(System.currentTimeMillis());
            final EmptyMeasurement dailyMeasurement = new EmptyMeasurement();
            // The daily routine has no measurement of its own; it starts at a time
            // DailySendingConfig derives from the current time and repeats every
            // AlarmManager.INTERVAL_DAY, that is 86,400,000 ms. It is added whenever collection is
            // allowed.
            final SchedulePeriodic dailySchedule = new SchedulePeriodic(
                    ScheduleManager.Event.DEVICE_BOOT, dailyStartTime, AlarmManager.INTERVAL_DAY);
            final Routine dailyRoutine = Routine.getBuilder()
                    .setName("daily")
                    .setMeasurementSchedule(dailyMeasurement, dailySchedule).build();
            RoutineService.addRoutine(dailyRoutine);

            // Called once after all additions and removals, so the routine set is applied
            // together; the early return and any exception skip it.
            RoutineService.refresh();

        } catch (Exception e) {
        }
    }

    /**
     * Session routines and the location routine both follow the core-enabled flag of the
     * configuration.
     */
    private boolean isSessionEnabled() {
        return getConfiguration().isCoreEnabled();
    }

    /**
     * Standard core delay from the configuration, used as the interval of the screen, call and
     * location periodic schedules.
     */
    private int getPeriodicInterval() {
        return getConfiguration().getCoreDelayStandard();
    }

    /**
     * Standard core period from the configuration, used as the duration of those same periodic
     * schedules.
     */
    private int getPeriodicDuration() {
        return getConfiguration().getCorePeriodStandard();
    }

}
