package com.raltatia.datacollection;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the app's and Android's part under Robolectric. A local mockwebserver stands in for the
 * config server and the CDNs; BuildConfig.httpClientConfigurator sends the SDK's HTTP calls to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHost {
    /** The server the SDK's HTTP client reaches; with none, every call fails. */
    protected static volatile MockWebServer server;

    static {
        // Set in a static block so it is in place before any test builds the SDK's client.
        BuildConfig.httpClientConfigurator = new BuildConfig.HttpClientConfigurator() {
            @Override
            public OkHttpClient configure(OkHttpClient client) {
                return client.newBuilder().addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Read once per call, since the field is swapped between tests.
                        MockWebServer target = server;
                        // With no server, every HTTP call fails with an IOException.
                        if (target == null) {
                            throw new IOException("no server");
                        }
                        // Keeps the path and query and moves the scheme, host and port to the
                        // local server, so https addresses are served over plain http.
                        HttpUrl url = chain.request().url().newBuilder().scheme("http")
                                .host(target.getHostName()).port(target.getPort()).build();
                        return chain.proceed(chain.request().newBuilder().url(url).build());
                    }
                }).build();
            }
        };
    }

    protected Application app;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        RaltaTiaNdcSdk.appContext = app;
        // Cleared so that a test that starts no server sees every call fail.
        server = null;
        // The download runs where execute() is called, so its outcome is there when it returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Each test starts without the routines of the one before.
        CollectionRoutinesService.removeAllRoutines();
        ConfigurationManager.getInstance().loadConfiguration();
        // Granted by default. A test can deny it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDownHost() throws IOException {
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Serves the configuration at /config/back/ with its server addresses pointed at this
     * server, answers the pings and takes the uploads, keeping only a small part of each body.
     */
    protected static MockWebServer startServer(String configuration) throws IOException {
        MockWebServer mockWebServer = new MockWebServer();
        // Recorded bodies keep at most 1024 bytes. getBodySize still reports the full size.
        mockWebServer.setBodyLimit(1024);
        final String body = configuration.replace("http://", mockWebServer.url("/").toString());
        mockWebServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any other path gets an empty 200 response.
                return request.getPath().startsWith("/config/back/")
                        ? new MockResponse().setBody(body) : new MockResponse();
            }
        });
        server = mockWebServer;
        return mockWebServer;
    }

    protected static String stubConfiguration() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/remote_config.json")),
                StandardCharsets.UTF_8);
    }

    /** Android's part: runs CollectionRoutinesService with each intent the SDK started. */
    protected void runStartedServices() {
        Intent intent;
        // Loops until none remain, including intents started by the services run here.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Runs onCreate, then onStartCommand with flags 0 and start id 1.
            Robolectric.buildService(CollectionRoutinesService.class, intent).create()
                    .startCommand(0, 1);
        }
    }

    /** Stores a downloaded configuration, loads it, and holds off the next download a day. */
    protected void useConfiguration(String json) throws IOException {
        FileOutputStream outputStream = app.openFileOutput("default_config.json",
                Context.MODE_PRIVATE);
        outputStream.write(json.getBytes(StandardCharsets.UTF_8));
        outputStream.close();
        // Marking a download as just done keeps the SDK from fetching one over this file.
        PreferenceManager.setConfigDownloadTime(System.currentTimeMillis());
        ConfigurationManager.getInstance().loadConfiguration();
    }

    protected void setRaltaTiaProcessRunning() {
        // isRaltaTiaProcessRunning checks only the name. This list replaces any processes set
        // before.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":raltatia", 1234, null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Arrays.asList(process));
    }

    /** The location that the GPS provider knows last from now on. */
    protected Location setLastKnownLocation(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    protected static Set<String> savedRoutines() {
        // Empty when no routines have been saved.
        return PreferenceManager.getPreferences().getStringSet("routines",
                Collections.<String>emptySet());
    }

    /** Advances SystemClock by step every 5 ms of real time while a speed test runs. */
    protected static Thread startClock(final long step) {
        Thread clock = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // With step 5, SystemClock keeps pace with real time.
                        Thread.sleep(5);
                        ShadowSystemClock.advanceBy(Duration.ofMillis(step));
                    }
                } catch (InterruptedException ignored) {
                }
            }
        });
        // A daemon, so a clock left running does not keep the JVM alive.
        clock.setDaemon(true);
        clock.start();
        return clock;
    }
}
