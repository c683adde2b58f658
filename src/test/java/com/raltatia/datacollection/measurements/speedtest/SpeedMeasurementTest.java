/*
 * Tests the speed measurement against a local mock server: the full routine the SDK starts, a
 * single SpeedMeasurement run, the CdnUploadTest upload stage on hand-built latency results with
 * its timeout and duration limit, and the arithmetic of SpeedMeasurementResult samples. Configured
 * URLs are rewritten so that each configured host becomes a path segment on the mock server. That
 * is why requests are matched by paths such as /speedtest-latency.cloudfront.example/ping. Stages
 * run on other threads, so each test waits on the latch in Outcome with a timeout and then reads
 * its fields.
 */
package com.raltatia.datacollection.measurements.speedtest;

import android.os.Looper;
import android.os.SystemClock;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.SdkHost;
import com.raltatia.datacollection.configurations.ConfigurationManager;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SpeedMeasurementTest extends SdkHost {

    /** Collects what a speed test stage hands on. */
    private static class Outcome implements GenericTest.TestListener {
        /**
         * Counted down by whichever of onUpdate or onFinish comes first, so a wait returns as soon
         * as the stage hands on any result.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile because the stage sets these on its own thread while the test thread reads them
         * after the latch.
         */
        volatile SpeedMeasurementResult updated;
        volatile SpeedMeasurementResult finished;

        @Override
        public void onUpdate(SpeedMeasurementResult result) {
            updated = result;
            done.countDown();
        }

        @Override
        public void onSample() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish(SpeedMeasurementResult result) {
            finished = result;
            done.countDown();
        }
    }

    /** Uses the stub configuration with its server addresses at the local server. */
    private void useServerConfiguration(String configuration) throws Exception {
        startServer(configuration);
        useConfiguration(configuration.replace("http://", server.url("/").toString()));
    }

    @Test
    public void theSpeedRoutinePingsEveryLatencyServerAndUploadsToOneCdn() throws Exception {
        startServer(stubConfiguration());
        RaltaTiaNdcSdk.startDataCollection(app);
        runStartedServices();
        // The configuration download comes first and is consumed here, so the loop below sees only
        // speed test traffic.
        assertEquals("/config/back/", server.takeRequest().getRequestUrl().encodedPath());

        Thread clock = startClock(5);
        // Runs two seconds of main looper tasks so that work the SDK posted there can proceed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Map<String, Integer> pings = new HashMap<>();
        Set<String> uploads = new HashSet<>();
        // Reads requests until two uploads have arrived and tallies HEAD pings per path; posts
        // counts only POSTs, so the loop ends on uploads alone.
        for (int posts = 0; posts < 2; ) {
            RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
            if ("HEAD".equals(request.getMethod())) {
                Integer count = pings.get(request.getPath());
                pings.put(request.getPath(), count == null ? 1 : count + 1);
            } else {
                assertEquals("POST", request.getMethod());
                assertTrue(request.getBodySize() > 0);
                uploads.add(request.getPath());
                posts++;
            }
        }
        clock.interrupt();
        // Three pings each, and the one extra whose result is discarded.
        Map<String, Integer> expected = new HashMap<>();
        expected.put("/speedtest-latency.cloudfront.example/ping", 4);
        expected.put("/speedtest-latency.akamaized.example/ping", 4);
        assertEquals(expected, pings);
        // Both POSTs share one path, so both uploads went to the same CDN, and it must be one of
        // the two configured upload hosts.
        assertEquals(1, uploads.size());
        assertTrue(Arrays.asList("/speedtest-upload.cloudfront.example",
                "/speedtest-upload.akamaihd.example/upload").containsAll(uploads));
    }

    @Test
    public void aSpeedMeasurementFillsItsResult() throws Exception {
        useServerConfiguration(stubConfiguration());
        Thread clock = startClock(5);
        Outcome outcome = new Outcome();
        long start = SystemClock.elapsedRealtime();
        new SpeedMeasurement(ConfigurationManager.getInstance()).start(outcome);
        assertTrue(outcome.done.await(20, TimeUnit.SECONDS));
        clock.interrupt();

        SpeedMeasurementResult result = outcome.finished;
        // Two latency results, the first holding three timings.
        assertEquals(2, result.httpLatencyResults.size());
        assertEquals(3, result.httpLatencyResults.get(0).latencies.size());
        assertTrue(result.uploadUrl.startsWith(server.url("/").toString()));
        // The upload ran on two threads and wrote a nonzero number of bytes over a nonzero time,
        // which gives a positive speed.
        assertEquals(2, result.uploadThreadCount);
        assertTrue(result.bufferBytes > 0 && result.bufferDuration > 0);
        // Measured from the first write, not from boot.
        assertTrue(result.bufferDuration <= SystemClock.elapsedRealtime() - start);
        assertTrue(result.getBufferSpeed() > 0);
    }

    @Test
    public void theUploadGoesToACdnUnderTheLatencyThreshold() throws Exception {
        useServerConfiguration(stubConfiguration());
        // One instance, started again once its last upload has ended.
        CdnUploadTest test = new CdnUploadTest(100, 1, ConfigurationManager.getInstance());
        for (int i = 0; i < 8; i++) {
            Outcome outcome = new Outcome();
            // The akamaized ping at 200 is far above the cloudfront timings of 20, 30 and 10, and
            // in each of the eight rounds the chosen provider must be the cloudfront upload URL.
            startUpload(test, outcome,
                    latency("speedtest-latency.akamaized.example/ping", 200f),
                    latency("speedtest-latency.cloudfront.example/ping", 20f, 30f),
                    latency("speedtest-latency.cloudfront.example/other", 10f));
            assertEquals(server.url("/speedtest-upload.cloudfront.example").toString(),
                    test.provider.getUrl());
            // Each round waits for the stage to report and for its POST before the same instance
            // is started again.
            assertTrue(outcome.done.await(10, TimeUnit.SECONDS));
            assertEquals("POST", server.takeRequest(10, TimeUnit.SECONDS).getMethod());
        }
    }

    /** Starts the upload stage on a result that holds the given latencies. */
    private static SpeedMeasurementResult startUpload(CdnUploadTest test, Outcome outcome,
            SpeedMeasurementResult.HttpLatencyTestResult... latencies) {
        // Only httpLatencyResults is filled in; the stage reads the latencies from here and writes
        // its buffer figures back into this object, which is returned for the assertions.
        SpeedMeasurementResult result = new SpeedMeasurementResult();
        result.httpLatencyResults = Arrays.asList(latencies);
        // The listener is set before start, so a callback from the stage reaches this Outcome.
        test.listener = outcome;
        test.start(result);
        return result;
    }

    private SpeedMeasurementResult.HttpLatencyTestResult latency(String path, Float... values) {
        SpeedMeasurementResult.HttpLatencyTestResult latency =
                new SpeedMeasurementResult.HttpLatencyTestResult();
        // The path begins with a host name, matching how configured URLs are rewritten onto the
        // server, so these URLs line up with the configured latency servers.
        latency.url = server.url("/" + path).toString();
        latency.latencies.addAll(Arrays.asList(values));
        return latency;
    }

    @Test
    public void theUploadFinishesWhenNoUploadStartsBeforeTheTimeout() throws Exception {
        startServer(stubConfiguration());
        // Shortens upload_timeout to 300, points uploads at port 1 of the loopback address instead
        // of the mock server, and keeps the latency URLs on the mock server.
        useConfiguration(stubConfiguration()
                .replace("\"upload_timeout\": 3000", "\"upload_timeout\": 300")
                .replace("http://speedtest-upload", "http://127.0.0.1:1/speedtest-upload")
                .replace("http://speedtest-latency", server.url("/speedtest-latency").toString()));
        CdnUploadTest test = new CdnUploadTest(1000, 2, ConfigurationManager.getInstance());
        Outcome outcome = new Outcome();
        SpeedMeasurementResult result = startUpload(test, outcome,
                latency("speedtest-latency.cloudfront.example/ping", 20f));
        // The stage must finish on its own within five seconds and hand on the very result it was
        // given, with no update and no bytes written.
        assertTrue(outcome.done.await(5, TimeUnit.SECONDS));
        assertEquals(result, outcome.finished);
        assertNull(outcome.updated);
        assertEquals(0, result.bufferBytes);
    }

    @Test
    public void theUploadStopsAtItsDurationLimitWhenTheMonitorIsLate() throws Exception {
        // The upload timeout is raised to 30000, so the timeout cannot be what ends this stage.
        useServerConfiguration(stubConfiguration().replace("\"upload_timeout\": 3000",
                "\"upload_timeout\": 30000"));
        CdnUploadTest test = new CdnUploadTest(10000, 1, ConfigurationManager.getInstance());
        Outcome outcome = new Outcome();
        Thread clock = startClock(1000);
        SpeedMeasurementResult result = startUpload(test, outcome,
                latency("speedtest-latency.cloudfront.example/ping", 20f));
        assertTrue(outcome.done.await(5, TimeUnit.SECONDS));
        clock.interrupt();
        // The stage ended within the five-second wait, yet it recorded a buffer duration above
        // 11000, and its upload still reached the server as a POST.
        assertTrue(result.bufferDuration > 11000);
        RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", upload.getMethod());
    }

    @Test
    public void speedSamplesNeedAPositiveDurationAndTheMedianIsTheMiddleOne() {
        SpeedMeasurementResult result = new SpeedMeasurementResult();
        // Each pair sets a duration, then a byte count. The zero-duration pair adds no sample, and
        // each other pair gives bytes times 8 over duration: 1250 * 8 / 100 = 100, 3750 gives 300,
        // and 2500 gives 200.
        for (long[] durationAndBytes : new long[][]{{0, 500}, {100, 1250}, {100, 3750},
                {100, 2500}}) {
            result.setBufferDuration(durationAndBytes[0]);
            result.setBufferBytes(durationAndBytes[1]);
        }
        assertEquals(Arrays.asList(100L, 300L, 200L), result.bufferSpeedSamples);
        // Sorted, the samples are 100, 200, 300, so the median is the middle 200, even though it
        // was recorded last.
        assertEquals(200L, result.getBufferSpeed());
        assertEquals(2.0, SpeedMeasurementResult.average(Arrays.asList(1f, 3f)), 0);
        // An empty list averages to 0.
        assertEquals(0.0, SpeedMeasurementResult.average(Arrays.<Float>asList()), 0);
    }
}
