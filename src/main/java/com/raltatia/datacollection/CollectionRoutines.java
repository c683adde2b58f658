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
     * Puts the requested method into the intent under YOU_HAVE_A_NEW_TASK. The service acts only
     * on intents that carry this extra.
     */
    private static void sendRoutineMethod(Context context,
                                          CollectionRoutinesService.CollectionRoutineMethod collectionRoutineMethod) {

        final Intent serviceIntent = new Intent(context, CollectionRoutinesService.class);
        serviceIntent.putExtra(CollectionRoutinesService.YOU_HAVE_A_NEW_TASK,
                collectionRoutineMethod);

        // startService throws IllegalStateException when the app may not start a service, for
        // example from the background. It reaches the caller, naming the command that was lost.
        try {
            context.startService(serviceIntent);
        } catch (IllegalStateException e) {
            throw new IllegalStateException(collectionRoutineMethod + " not sent", e);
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
        // Reads "autoExport", defaulting to false, on every call.
        return PreferenceManager.getPreferences().getBoolean("autoExport", false);
    }
}
