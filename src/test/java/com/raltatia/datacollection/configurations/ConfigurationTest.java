/*
 * Tests how the SDK fetches and applies its remote configuration: the request it sends on start,
 * the status each download reports, when a downloaded file replaces the bundled one, and how
 * endpoint lists, latency thresholds and video test picks are read from the JSON. Each test loads
 * a configuration through the host helpers and then reads it back from the ConfigurationManager
 * singleton. The singleton's metaId shows which file is in force: 1 for the bundled file and 2 for
 * the stub.
 */
package com.raltatia.datacollection.configurations;

import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.RemoteConfigurationListener;
import com.raltatia.datacollection.SdkHost;
import com.raltatia.datacollection.exceptions.ExceptionsProcessor;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.utils.PreferenceManager;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfigurationTest extends SdkHost {

    /**
     * Reads the metaId of whatever configuration the singleton holds now, so a change shows which
     * file was loaded last.
     */
    private static int metaId() {
        return ConfigurationManager.getInstance().configuration.getMetaId();
    }

    /**
     * Wraps a speedtest test_config fragment in a full document with metaId 7, so only the
     * fragment differs between cases.
     */
    private static String withTestConfig(String testConfig) {
        return "{\"content\":{\"metaId\":7,\"config\":{\"speedtest\":{\"test_config\":"
                + testConfig + "}}}}";
    }

    /**
     * Keeps the endpoints in order, since the assertions compare ordered lists.
     */
    private static List<String> urls(List<EndpointConfiguration> endpoints) {
        List<String> urls = new ArrayList<>();
        for (EndpointConfiguration endpoint : endpoints) {
            urls.add(endpoint.url);
        }
        return urls;
    }

    @Test
    public void theServiceDownloadNamesTheDeviceAndLoadsANewConfiguration() throws Exception {
        // Gives the installed package a CLIENT_ID metadata entry, which the request below must
        // carry in its X-CLIENT-ID header.
        ApplicationInfo applicationInfo = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        applicationInfo.metaData = new Bundle();
        applicationInfo.metaData.putString("com.raltatia.datacollection.CLIENT_ID", "id-1");
        // A recorded fix lets the request carry lat and lng; 51.507351 and -0.127758 are expected
        // back rounded to four places as 51.5074 and -0.1278.
        Location location = new Location("gps");
        location.setLatitude(51.507351);
        location.setLongitude(-0.127758);
        LocationMeasurementResult.record(location);
        startServer(stubConfiguration());

        RaltaTiaNdcSdk.startDataCollection(app);
        runStartedServices();

        RecordedRequest request = server.takeRequest();
        HttpUrl url = request.getRequestUrl();
        assertEquals("/config/back/", url.encodedPath());
        // Checks both the names and their order: network ids, device id, model, device id time,
        // then the location.
        assertEquals(Arrays.asList("networkId", "networkSimId", "device_id", "model",
                "device_id_time", "lat", "lng"), new ArrayList<>(url.queryParameterNames()));
        assertEquals(Installation.getValue(Installation.Invariant.DEVICE_ID),
                url.queryParameter("device_id"));
        assertEquals("51.5074", url.queryParameter("lat"));
        assertEquals("-0.1278", url.queryParameter("lng"));
        assertEquals("id-1", request.getHeader("X-CLIENT-ID"));
        assertEquals("", request.getHeader("X-CLIENT-SECRET"));
        // After the request the stub is in force and has been written to default_config.json in
        // the app's files directory.
        assertEquals(2, metaId());
        assertTrue(new File(app.getFilesDir(), "default_config.json").exists());
    }

    @Test
    public void theDownloadReportsEachOutcomeToTheListener() throws Exception {
        // Three responses for four runs: a failure, then two successful bodies.
        server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody(stubConfiguration()));
        server.enqueue(new MockResponse().setBody(stubConfiguration()));
        final List<Integer> statuses = new ArrayList<>();
        RemoteConfigurationListener listener = new RemoteConfigurationListener() {
            @Override
            public void onRemoteConfigurationReceived(Integer status) {
                statuses.add(status);
            }
        };
        // Each run reports one status: -1 for the 500, 1 for the first success, -2 for the third
        // run that follows it, and 2 for the fourth, once the stored download time has been reset
        // to 0.
        for (int i = 0; i < 4; i++) {
            if (i == 3) {
                PreferenceManager.setConfigDownloadTime(0);
            }
            new RemoteConfigurationDownloaderTask(app, new ExceptionsProcessor(),
                    new NetworkConfigurationImplementation(), listener).execute();
        }
        assertEquals(Arrays.asList(-1, 1, -2, 2), statuses);
        assertEquals(2, metaId());
    }

    @Test
    public void aDownloadedFileWinsOverTheBundledOneUnlessItIsTooShort() throws Exception {
        // The bundled file is in force before any download.
        assertEquals(1, metaId());
        // A downloaded file this short is ignored, so metaId stays 1.
        useConfiguration("{\"a\":1}");
        assertEquals(1, metaId());
        useConfiguration(stubConfiguration());
        assertEquals(2, metaId());
    }

    @Test
    public void latencyEndpointsMakeRoomForTheDownloadServers() throws Exception {
        // Four latency servers, two download servers, and an upload list whose middle entry is a
        // bare number rather than an object.
        String servers = "\"latency_servers\":[{\"url\":\"l1\"},{\"url\":\"l2\"},{\"url\":\"l3\"},"
                + "{\"url\":\"l4\"}],\"download_servers\":[{\"url\":\"d1\"},{\"url\":\"d2\"}],"
                + "\"upload_servers\":[{\"url\":\"u1\",\"name\":\"one\"},2,{\"url\":\"u3\"}]";
        useConfiguration(withTestConfig("{\"server_selection_method\":\"max_latency_threshold\","
                + servers + "}"));
        ConfigurationManager manager = ConfigurationManager.getInstance();
        assertEquals(ConfigurationManager.ServerSelectionMethod.MAX_LATENCY_THRESHOLD,
                manager.getServerSelectionMethod());
        // With max_latency_threshold only the first three latency servers are kept, followed by
        // both download servers, five in all.
        assertEquals(Arrays.asList("l1", "l2", "l3", "d1", "d2"),
                urls(manager.getLatencyEndpoints()));
        // Of the three upload entries only u1 is expected back.
        assertEquals(Arrays.asList("u1"), urls(ConfigurationManager.getUploadEndpoints()));

        useConfiguration(withTestConfig("{\"server_selection_method\":\"nearest\"," + servers
                + "}"));
        // An unrecognised method maps to UNKNOWN and keeps all four latency servers ahead of the
        // download servers.
        assertEquals(ConfigurationManager.ServerSelectionMethod.UNKNOWN,
                manager.getServerSelectionMethod());
        assertEquals(Arrays.asList("l1", "l2", "l3", "l4", "d1", "d2"),
                urls(manager.getLatencyEndpoints()));
    }

    @Test
    public void theLatencyThresholdFollowsTheNetworkGeneration() throws Exception {
        // Only the 4g threshold is set here, so LTE reads 40, while HSPAP, EDGE and NR are
        // expected to fall back to 80, 415 and 90.
        useConfiguration(withTestConfig("{\"server_selection_latency_threshold_4g\":40}"));
        Configuration configuration = ConfigurationManager.getInstance().configuration;
        assertEquals(40, configuration.getServerSelectionLatencyThreshold(
                TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals(80, configuration.getServerSelectionLatencyThreshold(
                TelephonyManager.NETWORK_TYPE_HSPAP));
        assertEquals(415, configuration.getServerSelectionLatencyThreshold(
                TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals(90, configuration.getServerSelectionLatencyThreshold(
                TelephonyManager.NETWORK_TYPE_NR));
    }

    @Test
    public void aVideoTestIsPickedByWeight() throws Exception {
        // Two video tests: one with weight 0 and one whose weight is filled in by the %d.
        String video = "{\"content\":{\"config\":{\"background\":{\"video_probability_post_speed\""
                + ":50},\"video\":{\"tests\":[{\"probability\":0},{\"probability\":%d}]}}}}";
        useConfiguration(String.format(video, 3));
        // With weights 0 and 3 the zero-weight test is never picked, so all ten draws return the
        // weight-3 test.
        for (int i = 0; i < 10; i++) {
            assertEquals(3, ConfigurationManager.getVideoTestConfiguration().probability);
        }
        // When every weight is 0, no test can be picked and an EmptyVideoTestConfiguration comes
        // back instead.
        useConfiguration(String.format(video, 0));
        assertTrue(ConfigurationManager.getVideoTestConfiguration()
                instanceof EmptyVideoTestConfiguration);
    }
}
