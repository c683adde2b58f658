package com.raltatia.datacollection;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.raltatia.datacollection.utils.Utils;

import org.junit.Test;

import java.time.Duration;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the SDK as an app runs it, under Robolectric: initialise with collection on,
 * let the service fetch the configuration and set up its routines, turn the screen on, and stop.
 * mockwebserver stands in for the config server and the CDNs. Run it with
 * mvn -q test -Dtest=SdkExample
 */
public class SdkExample extends SdkHost {

    @Test
    public void run() throws Exception {
        // Must run before the SDK's first HTTP call, which the interceptor sends to this server.
        startServer(stubConfiguration());
        // The app's manifest meta-data.
        ApplicationInfo applicationInfo = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The SDK reads its credentials from this meta-data. The config request carries them as
        // X-CLIENT-ID and X-CLIENT-SECRET.
        applicationInfo.metaData = new Bundle();
        applicationInfo.metaData.putString("com.raltatia.datacollection.CLIENT_ID", "example-id");
        applicationInfo.metaData.putString("com.raltatia.datacollection.CLIENT_SECRET",
                "example-secret");

        System.out.println("location permission granted; initialiseSdk(app, true) returned "
                + RaltaTiaNdcSdk.initialiseSdk(app, true));
        runStartedServices();

        // Waits up to 5 s. A null request means no configuration was fetched.
        RecordedRequest configRequest = server.takeRequest(5, TimeUnit.SECONDS);
        System.out.println("config server got: " + configRequest.getRequestLine());
        System.out.println("  X-CLIENT-ID='" + configRequest.getHeader("X-CLIENT-ID")
                + "' X-CLIENT-SECRET='" + configRequest.getHeader("X-CLIENT-SECRET") + "'");
        System.out.println("routines kept: " + new TreeSet<>(savedRoutines()));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SCREEN_ON sent");

        // The "speeds" routine measures speed_cell_delay after its start.
        Thread clock = startClock(5);
        // Moves the looper's clock past the delay the speeds routine waits after SCREEN_ON.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int pings = 0;
        int uploads = 0;
        long uploadBytes = 0;
        RecordedRequest request;
        // Stops after two uploads, or after 20 s with no request. HEAD requests count as pings.
        while (uploads < 2 && (request = server.takeRequest(20, TimeUnit.SECONDS)) != null) {
            if ("HEAD".equals(request.getMethod())) {
                pings++;
            } else if ("POST".equals(request.getMethod())) {
                uploads++;
                uploadBytes += request.getBodySize();
                System.out.println("upload to " + request.getPath() + ": "
                        + request.getBodySize() + " bytes");
            }
        }
        // Stops advancing SystemClock.
        clock.interrupt();
        System.out.println("pings: " + pings + ", uploads: " + uploads + ", upload bytes: "
                + uploadBytes);

        // Without this, stopDataCollection starts no service.
        setRaltaTiaProcessRunning();
        System.out.println(":raltatia process running: " + Utils.isRaltaTiaProcessRunning(app));
        RaltaTiaNdcSdk.stopDataCollection(app);
        runStartedServices();
        System.out.println("collection stopped; routines kept: " + savedRoutines());
    }
}
