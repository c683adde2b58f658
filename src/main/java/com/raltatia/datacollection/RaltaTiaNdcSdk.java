package com.raltatia.datacollection;

import android.app.Activity;
import android.content.Context;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;
import com.raltatia.datacollection.utils.PreferenceManager;
import com.raltatia.datacollection.utils.RequiredLibrariesChecker;
import com.raltatia.datacollection.utils.Utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Entry point to the RaltaTia NDC SDK.
 */
// API class
public class RaltaTiaNdcSdk {

    /**
     * Set by initialiseSdk and again on every service create and start. It is read by
     * configureRoutines.
     */
    public static Context appContext;
    private static OkHttpClient httpClient;

    /**
     * Check whether the given context runs in the RaltaTia process.
     *
     * @param context A valid context.
     * @return Is the context in the RaltaTia process?
     */
    @Expose
    public static boolean isInRaltaTiaProcess(Context context) {
        return Utils.isInRaltaTiaProcess(context);
    }

    /**
     * Authorise the SDK.
     *
     * @param context Current Application's context.
     * @param startDataCollection Start data collection at
     *                            {@link CollectionRoutinesService.CollectionSpeed#STANDARD} ?
     *                            Pass false if you want to start data collection separately
     *                            or later.
     * @throws SdkNotInitialisedException      Thrown when the context is null or the Jackson
     *                                          library is missing.
     * @throws IllegalStateException            Thrown when the app may not start the service now.
     * @return Was a separate RaltaTia process already running? True if so (you don't need to
     * worry about this too much.)
     */
    @Expose
    public static boolean initialiseSdk(Context context,
                                        boolean startDataCollection)
            throws SdkNotInitialisedException {

        boolean processAlreadyFound = false;
        if (context == null) {
            throw new SdkNotInitialisedException("[initialiseSdk] Context is null. Use valid" +
                    " Application Context.");
        } else if (!RequiredLibrariesChecker.areRequiredLibrariesPresent()) {
            // The SDK is marked disabled before throwing, so a failed initialisation leaves it
            // off.
            PreferenceManager.setSdkEnabled(false);
            throw new SdkNotInitialisedException("[initialiseSdk] Jackson library not present. " +
                    "Please include Jackson library in your Gradle. SDK initialisation failed.");
        }

        // An Activity is replaced by its application context so the Activity is not held in the
        // static field.
        if (context instanceof Activity) {
            context = context.getApplicationContext();
        }

        appContext = context;

        // Inside the RaltaTia process, no service is started and the method returns true.
        // Otherwise the service is always started, with a task only if startDataCollection is
        // true.
        if (Utils.isInRaltaTiaProcess(context)) {
            processAlreadyFound = true;
        } else {
            CollectionRoutinesService.startStandardCollection(context, startDataCollection);
        }

        return processAlreadyFound;
    }

    /**
     * Start data collection.
     *
     * @param context Application context.
     * @param speed {@link CollectionRoutinesService.CollectionSpeed}
     * @throws SdkNotInitialisedException Thrown if the SDK has not been initialised.
     * @throws IllegalStateException Thrown when the app may not start the service now.
     */
    @Expose
    public static void startDataCollection(Context context,
                                           CollectionRoutinesService.CollectionSpeed speed)
            throws SdkNotInitialisedException {
        // Only STANDARD and NONE do anything. SLOWER, FASTER and FASTEST are ignored. A null speed
        // throws NullPointerException from the switch.
        switch (speed) {
            case STANDARD:
                CollectionRoutines.startStandardDataCollection(context);
                break;
            case NONE:
                CollectionRoutines.turnOffDataCollection(context);
                break;
            default:
                break;
        }
    }

    /**
     * Start data collection at {@link CollectionRoutinesService.CollectionSpeed#STANDARD}
     * frequency.
     *
     * @param context Application context.
     * @throws SdkNotInitialisedException Thrown if the SDK has not been initialised.
     */
    @Expose
    public static void startDataCollection(Context context)
            throws SdkNotInitialisedException {
        startDataCollection(context, CollectionRoutinesService.CollectionSpeed.STANDARD);
    }

    /**
     * Stop all RaltaTia network data collection.
     *
     * @param context Application context.
     * @throws SdkNotInitialisedException Thrown if the SDK has not been initialised.
     */
    @Expose
    public static void stopDataCollection(Context context)
            throws SdkNotInitialisedException {
        startDataCollection(context, CollectionRoutinesService.CollectionSpeed.NONE);
    }

    /**
     * Get a version string e.g. 66.9(TINY), where 'TINY' indicates this SDK.
     *
     * @return The version of this SDK including the client code in brackets, e.g. (TINY).
     */
    @Expose
    public static String getSdkVersionFull() {
        // For example, "66.9" and "TINY" give "66.9(TINY)".
        return getSdkVersionCode() + "(" + getSdkClientCode() + ")";
    }

    @Expose
    public static String getSdkVersionCode() {
        return "66.9";
    }

    @Expose
    public static String getSdkClientCode() {
        return "TINY";
    }

    public static synchronized OkHttpClient getHttpClient() {

        // Built once with 20 s connect and read timeouts and no retry on connection failure. The
        // build configurator is applied last, so it can override these settings.
        if (RaltaTiaNdcSdk.httpClient == null) {
            RaltaTiaNdcSdk.httpClient =
                    new OkHttpClient.Builder()
                            .connectTimeout(20, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(false)
                            .build();
            RaltaTiaNdcSdk.httpClient = BuildConfig.httpClientConfigurator.configure(httpClient);
        }
        return RaltaTiaNdcSdk.httpClient;
    }
}
