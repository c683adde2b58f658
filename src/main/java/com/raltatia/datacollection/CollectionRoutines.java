package com.raltatia.datacollection;

import android.content.Context;
import android.content.Intent;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.utils.PreferenceManager;
import com.raltatia.datacollection.utils.Utils;

/**
 * Exposed entry point that forwards collection commands to CollectionRoutinesService as
 * started-service intents.
 */
@Expose
public class CollectionRoutines {

    /**
     * Null means the preference has not been read yet. Once it is set, the shown code never clears
     * it, so later preference changes are not seen by isAutoExportEnabled.
     */
    private static Boolean autoExportCache;

    /**
     * Puts the requested method into the intent under YOU_HAVE_A_NEW_TASK. The service acts only
     * on intents that carry this extra.
     */
    private static void sendRoutineMethod(Context context,
                                          CollectionRoutinesService.CollectionRoutineMethod collectionRoutineMethod) {

        final Intent collectionRoutineService;
        collectionRoutineService = new Intent(context, CollectionRoutinesService.class);
        collectionRoutineService.putExtra(CollectionRoutinesService.YOU_HAVE_A_NEW_TASK,
                collectionRoutineMethod);

        // startService can throw IllegalStateException when the app may not start a service, for
        // example from the background. The exception is dropped, so the command is lost without
        // any signal to the caller.
        try {
            context.startService(collectionRoutineService);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Stop the data collection
     */
    public static void turnOffDataCollection(Context context) {
        // Stopping is sent only when the RaltaTia process is running, so a stop request never
        // starts the service just to turn collection off.
        if (Utils.isRaltaTiaProcessRunning(context)) {
            sendRoutineMethod(context,
                    CollectionRoutinesService.CollectionRoutineMethod.TURN_OFF_DATA_COLLECTION);
        } else {
            (new Object[1])[0] = "turnOffDataCollection called but there is no Running process to stop, Abort";
        }
    }

    /**
     * Restart data collection using the saved collection speed.
     */
    public static void startDataCollectionUsingSavedPref(Context context) {
        sendRoutineMethod(context,
                CollectionRoutinesService.CollectionRoutineMethod
                        .START_DATA_COLLECTION_USING_SAVED_PREF);
    }

    /** Start data collection at Standard speed */
    public static void startStandardDataCollection(Context context) {
        sendRoutineMethod(context,
                CollectionRoutinesService.CollectionRoutineMethod.START_STANDARD_DATA_COLLECTION);
    }

    /**
     * Auto export
     *
     * @return true if auto export is enabled
     */
    // API method
    public static boolean isAutoExportEnabled() {
        // The first call reads "autoExport", defaulting to false, and every later call returns
        // that cached value.
        if (autoExportCache == null) {
            autoExportCache = PreferenceManager.getPreferences().getBoolean("autoExport",
                    false);
        }
        return autoExportCache;
    }
}
