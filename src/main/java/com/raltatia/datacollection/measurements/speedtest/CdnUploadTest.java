/*
 * Runs a timed upload with several threads to one CDN endpoint and records its throughput into a
 * shared SpeedMeasurementResult. start() picks the endpoint from the latency results already in
 * that result and builds an upload provider. It then releases the writer threads together through
 * one CyclicBarrier, along with a sampler thread when the OS transmit counter is available.
 * Throughput comes either from that counter or from the bytes handed to the output streams, a mode
 * fixed once by isTrafficStatsSupported(). The first sample or completed write fixes startTime and
 * schedules monitorTask, which sets stopped to end every loop, records final figures and notifies
 * listeners.
 */
package com.raltatia.datacollection.measurements.speedtest;

import android.os.SystemClock;
import android.support.annotation.VisibleForTesting;

import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.configurations.EndpointConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

class CdnUploadTest extends GenericTest {

    /**
     * Supplies the latency endpoints and the server-selection threshold; the upload endpoints and
     * upload timeout are read through ConfigurationManager statics instead.
     */
    @VisibleForTesting
    public ConfigurationManager configurationManager;
    /**
     * Capped at 15000 ms by the constructor; it is also the delay before the scheduled monitorTask
     * run.
     */
    private long testDuration;
    /**
     * The barrier counts one party for each of these writer threads.
     */
    private int threadCount;
    /**
     * Recreated by resetTimer() on each start(); holds the no-start timeout and the monitor run,
     * and is cancelled by whichever of them stops the test.
     */
    Timer timer;
    /**
     * Parties are the start() caller, every writer and, in OS mode, the sampler, so no thread
     * begins before all are ready.
     */
    CyclicBarrier barrier;
    /**
     * Sum of the OS transmit-counter deltas since the sampler's baseline; changed only through
     * addTrafficBytes.
     */
    private long trafficBytes;

    /**
     * Set by the no-start timeout or monitorTask; writers and the sampler poll it to leave their
     * loops, and monitorTask checks it so that it records results only once.
     */
    volatile boolean stopped = false;
    /**
     * Set by the sampler's first reading; the no-start timeout checks it in OS mode.
     */
    AtomicBoolean sampleStarted = new AtomicBoolean(false);
    /**
     * Set by the first completed write in any thread; the no-start timeout checks it when OS stats
     * are not used.
     */
    AtomicBoolean writeStarted = new AtomicBoolean(false);
    /**
     * Time of the last throttled progress update; writers skip updates until more than 30 ms have
     * passed since it.
     */
    long lastUpdate = 0;
    /**
     * Replaced in the constructor by testDuration + 1000, so writers end the test themselves once
     * the measured duration runs 1000 ms past the scheduled monitor run.
     */
    long durationLimit = 10000 + 1000;
    /**
     * Taken by the first writer to reach its output stream; uploadStartDelay is measured from
     * firstWriteTime.
     */
    AtomicBoolean firstWriteStarted = new AtomicBoolean(false);
    long firstWriteTime = 0;
    /**
     * Null until isTrafficStatsSupported() first runs, then holds its answer.
     */
    private Boolean trafficStatsSupported = null;

    private synchronized void addTrafficBytes(long amount) {
        this.trafficBytes += amount;
    }
    /**
     * Every writer calls this after each write, so the updates to bytesWritten are serialized on
     * this instance.
     */
    final synchronized void addWrittenBytes(long amount) { this.bytesWritten += amount; }
    /**
     * Start of the measured interval: the first OS sample, or the first completed write without OS
     * stats; monitorTask measures both durations from it.
     */
    private long startTime = 0;
    UploadProvider provider;
    /**
     * Bytes written by all writers, including the first write; the body prefix is not counted.
     */
    long bytesWritten;
    /**
     * Time of the first completed write; buffer durations in the writer loop are measured from it.
     */
    long lastSampleTime;

    Random random = new Random();

    /**
     * Fallback when no endpoint can be chosen from measurements: a coin flip between the two
     * default upload providers.
     */
    @VisibleForTesting
    private UploadProvider createRandomProvider() {
        return random.nextBoolean()
                ? new AmazonUploadProvider("http://speedtest-upload.cloudfront.example")
                : new AkamaiUploadProvider("http://speedtest-upload.akamaihd.example/upload");
    }

    /**
     * Maps a chosen latency URL to an upload URL on the same CDN: a URL containing "akamai"
     * selects akamai and any other selects cloudfront, and the first configured upload endpoint
     * containing that word wins. For example, a latency URL on an akamaized host maps to the first
     * upload endpoint containing "akamai". With no match a random default is returned, so the
     * result is never null.
     */
    @VisibleForTesting
    private String pickEndpoint(String url) {
        List<String> urls = new ArrayList<>();
        List<EndpointConfiguration> uploadEndpoints = ConfigurationManager.getUploadEndpoints();
        for (EndpointConfiguration uploadEndpoint : uploadEndpoints) {
            urls.add(uploadEndpoint.url);
        }

        String cdn = url.contains("akamai") ? "akamai" : "cloudfront";

        for (String nextUrl : urls) {
            if (nextUrl.contains(cdn)) {
                return nextUrl;
            }
        }

        return random.nextBoolean()
                ? "http://speedtest-upload.cloudfront.example"
                : "http://speedtest-upload.akamaihd.example/upload";

    }

    /**
     * Chooses a latency-tested URL at random, preferring fast ones. Only results whose URL is in
     * cdnUrls and contains cloudfront or akamaized count, each with its mean latency. Example:
     * with a threshold of 100, A at 40 ms and B at 120 ms give A; if both were above 100, either
     * could be returned. Returns null when there is no such result, including when the latency
     * results are not set.
     */
    private String pickBestCdnUrl(List<String> cdnUrls) {
        List<String> pickedUrls = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        List<Float> avgValues = new ArrayList<>();

        if (result != null && result.httpLatencyResults != null) {
            for (int i = 0; i < result.httpLatencyResults.size(); i++) {
                SpeedMeasurementResult.HttpLatencyTestResult latencyResult = result.httpLatencyResults.get(i);
                if (cdnUrls.contains(latencyResult.url)) {

                    if (latencyResult.url.contains("cloudfront") || latencyResult.url.contains("akamaized")) {
                        urls.add(latencyResult.url);
                        avgValues.add((float) SpeedMeasurementResult.average(latencyResult.latencies));
                    }

                }

            }

        }

        // The threshold depends on the current connection type, so each kind of network can have
        // its own cut-off.
        int threshold = configurationManager.configuration.getServerSelectionLatencyThreshold(SpeedMeasurement.ConnectionInfo.getConnectionType());

        // Prefer CDNs whose measured latency is below the configured threshold
        for (int i = 0; i < urls.size(); i++) {
            // Non-positive averages are excluded: an endpoint whose pings all failed has none.
            if (avgValues.get(i) > 0 && avgValues.get(i) < threshold) {
                pickedUrls.add(urls.get(i));

            }

        }


        // If none is fast enough, the choice falls back to every measured candidate.
        if(pickedUrls.size() != 0){
            urls = pickedUrls;
        }

        if (urls.isEmpty()) {
            return null;
        }

        return urls.get(random.nextInt(urls.size()));
    }

    /**
     * Example: a requested duration of 20000 ms is capped to 15000, which gives a durationLimit of
     * 16000.
     */
    CdnUploadTest(long testDuration, int uploadThreadsCount, ConfigurationManager configurationManager) {
        this.testDuration = Math.min(testDuration, 15000);
        this.threadCount = uploadThreadsCount;
        this.configurationManager = configurationManager;

        this.durationLimit = this.testDuration + 1000;
    }

    /**
     * Blocks the caller until every thread reaches the barrier, then returns while the upload runs
     * on background threads.
     */
    @Override
    final void start(SpeedMeasurementResult result) {
        // Must be set first, because pickBestCdnUrl reads the latency results from this result.
        this.result = result;
        // The monitor mode is fixed here for the whole run; every later check returns the same
        // cached answer.
        this.result.monitorType = isTrafficStatsSupported() ?
                SpeedMeasurementResult.MonitorType.OS_TRAFFIC :
                SpeedMeasurementResult.MonitorType.SENT_TO_BUFFER_OR_REC_FROM_BUFFER;

        List<String> latencyUrls = new ArrayList<>();
        List<EndpointConfiguration> latencyEndpoints = configurationManager.getLatencyEndpoints();

        for (EndpointConfiguration endpoint : latencyEndpoints) {
            latencyUrls.add(endpoint.url);
        }

        // A null URL means there is no usable latency measurement, so a random provider is used;
        // otherwise the provider follows the CDN named in the upload URL.
        String providerUrl = pickBestCdnUrl(latencyUrls);

        if (providerUrl != null) {
            providerUrl = pickEndpoint(providerUrl);
            if (providerUrl != null) {
                if (providerUrl.contains("akamai")) {
                    provider = new AkamaiUploadProvider(providerUrl);
                } else if (providerUrl.contains("cloudfront")) {
                    provider = new AmazonUploadProvider(providerUrl);
                } else {
                    provider = createRandomProvider();
                }
            } else {
                provider = createRandomProvider();
            }

        } else {
            provider = createRandomProvider();
        }

        // Per-run state is reset so that a second start() on the same instance measures from
        // scratch.
        stopped = false;

        sampleStarted = new AtomicBoolean(false);
        writeStarted = new AtomicBoolean(false);
        firstWriteStarted = new AtomicBoolean(false);

        startTime = 0;
        bytesWritten = 0;
        trafficBytes = 0;

        // Cancels any timer left from an earlier run, since a cancelled Timer accepts no new
        // tasks.
        resetTimer();

        // Gives up if no upload has started before the configured timeout
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean cancel;
                if (isTrafficStatsSupported()) {
                    cancel = sampleStarted.get();
                } else {
                    cancel = writeStarted.get();
                }

                // Stopping here also ends the writer and sampler loops, and listeners get onFinish
                // with no final sample.
                if (!cancel) {
                    stopped = true;
                    timer.cancel();
                    notifyFinish();
                }
            }
        }, ConfigurationManager.getInstance().configuration.getUploadTimeout());

        // Example: 4 writers in OS mode make 6 parties, and the start() caller's own await is the
        // one that releases them.
        barrier = new CyclicBarrier(1 + threadCount + (isTrafficStatsSupported() ? 1 : 0));

        for (int i = 0; i < threadCount; i++) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    // Any exception, including a broken barrier or a failed connection, silently
                    // ends only this writer.
                    try {
                        barrier.await();

                        conn = provider.openConnection();

                        // With OS stats the writer uses 1 MiB throughout; otherwise it starts at 1
                        // KiB and grows the buffer below as throughput is measured.
                        int bufferSize = isTrafficStatsSupported() ? 1 * 1024 * 1024 : 1024;//1M : 1K
                        byte bytes[] = new byte[bufferSize];

                        random.nextBytes(bytes);

                        if (provider instanceof AkamaiUploadProvider) {
                            // Akamai uploads are streamed in chunks of the initial buffer size, so
                            // no body length has to be set in advance.
                            conn.setChunkedStreamingMode(bufferSize);
                        }
                        // Taken once across all writers before getOutputStream(), so
                        // uploadStartDelay covers opening the stream and the first write.
                        if (!firstWriteStarted.getAndSet(true)) {
                            firstWriteTime = SystemClock.elapsedRealtime();
                        }
                        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                        // The optional body prefix is sent once before the random data and is not
                        // added to bytesWritten.
                        if (provider.getBodyPrefix() != null) {
                            wr.write(provider.getBodyPrefix().getBytes());
                        }


                        while (!stopped) {
                            wr.write(bytes, 0, bufferSize);

                            addWrittenBytes(bufferSize);

                            long currSampleTime = SystemClock.elapsedRealtime();

                            // Only the first write to complete records the start delay and,
                            // without OS stats, fixes startTime and starts the monitor. Writes
                            // after the test has stopped are ignored.
                            if (!writeStarted.getAndSet(true) && !stopped) {
                                result.uploadStartDelay = (currSampleTime - firstWriteTime);
                                lastSampleTime = currSampleTime;
                                if (!isTrafficStatsSupported()) {
                                    startTime = currSampleTime;
                                    scheduleMonitor();
                                }
                            } else if (currSampleTime - lastUpdate > 30 && !stopped) {
                                lastUpdate = SystemClock.elapsedRealtime();
                                result.setBufferDuration(currSampleTime - lastSampleTime);
                                result.setBufferBytes(bytesWritten);

                                // Samples go to listeners here only without OS stats; otherwise
                                // the sampler thread sends them.
                                if (result.bufferDuration >= 1 && !isTrafficStatsSupported()) {
                                    notifySample();
                                }
                            }

                            // Buffer sizing applies only in buffer mode, where the writer began
                            // with 1 KiB.
                            if (!isTrafficStatsSupported()) {
                                long throughPut;
                                if (result.monitorType == SpeedMeasurementResult.MonitorType.OS_TRAFFIC) {
                                    if (result.trafficDuration > 50) {
                                        if (result.trafficSpeedSamples.size() >= 10) {
                                            throughPut = result.getTrafficSpeed();
                                        } else if (result.trafficSpeedSamples.size() > 3) {
                                            throughPut = 8L * result.trafficBytes / result.trafficDuration;
                                        } else {
                                            throughPut = -1;
                                        }
                                    } else {
                                        throughPut = -1;
                                    }
                                } else if (result.bufferDuration > 50) {
                                    if (result.bufferSpeedSamples.size() >= 10) {
                                        throughPut = result.getBufferSpeed();
                                    } else if (result.bufferSpeedSamples.size() > 3) {
                                        throughPut = 8L * result.bufferBytes / result.bufferDuration;
                                    } else {
                                        throughPut = -1;
                                    }
                                } else {
                                    // -1 means there is too little data yet, so the buffer keeps
                                    // its size.
                                    throughPut = -1;
                                }

                                // Grow the write buffer as the measured speed rises
                                int newBufferSize = bufferSize;
                                // Each lower tier applies only while the buffer is below it, so
                                // the buffer never shrinks and may skip tiers; 4000 moves a 1 KiB
                                // buffer straight to 512 KiB.
                                if (throughPut > 10000) {
                                    newBufferSize = 1 * 1024 * 1024;
                                } else if (throughPut > 1000 && bufferSize < 512 * 1024) {//512K
                                    newBufferSize = 512 * 1024;
                                } else if (throughPut > 500 && bufferSize < 256 * 1024) {//256K
                                    newBufferSize = 256 * 1024;
                                } else if (throughPut > 250 && bufferSize < 128 * 1024) {//128K
                                    newBufferSize = 128 * 1024;
                                } else if (throughPut > 125 && bufferSize < 64 * 1024) {//64K
                                    newBufferSize = 64 * 1024;
                                } else if (throughPut > 50 && bufferSize < 32 * 1024) {//32K
                                    newBufferSize = 32 * 1024;
                                } else if (throughPut > 10 && bufferSize < 16 * 1024) {//16K
                                    newBufferSize = 16 * 1024;
                                } else if (throughPut > 1 && bufferSize < 8 * 1024) {//8K
                                    newBufferSize = 8 * 1024;
                                }


                                // The new array is refilled with random data, as a fresh Java
                                // array holds only zeros.
                                if (bufferSize != newBufferSize) {
                                    bufferSize = newBufferSize;
                                    bytes = new byte[newBufferSize];

                                    random.nextBytes(bytes);

                                }
                            }

                            if (result != null) {

                                // The duration checked matches the monitor mode: OS traffic time
                                // or buffer time.
                                if ((isTrafficStatsSupported() ? result.trafficDuration : result.bufferDuration) > durationLimit) {

                                    // A TimerTask cannot be scheduled twice, so the monitorTask
                                    // instance is run here directly; it cancels the timer itself.
                                    // Its stopped check means only the first run records results.
                                    monitorTask.run();

                                    break;
                                }

                            }
                        }


                        // Closing the stream ends the request body; only Akamai uploads then read
                        // the response.
                        wr.close();

                        int responseCode;
                        BufferedInputStream in;

                        if (provider instanceof AkamaiUploadProvider) {
                            responseCode = conn.getResponseCode();
                            // A non-200 status is read from the error stream instead of the normal
                            // one.
                            if (responseCode != 200) {
                                in = new BufferedInputStream(conn.getErrorStream());
                            } else {
                                in = new BufferedInputStream(conn.getInputStream());
                            }

                            // The response is read to its end before disconnecting.
                            BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
                            while (streamReader.readLine() != null) {
                                // The lines themselves are not kept.
                            }
                            streamReader.close();

                        }
                        conn.disconnect();

                        return;

                    } catch (Exception ignore) {
                    } finally {
                        // Also closes the streams when a write or the response read fails.
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }).start();
        }
        // The sampler is started only in OS mode, matching the extra barrier party counted above.
        if (isTrafficStatsSupported()) {
            new Thread(trafficMonitorLoop).start();
        }

        try {
            // The calling thread is one party, so start() waits here until all writers and the
            // sampler have also arrived.
            barrier.await();
        } catch (InterruptedException | BrokenBarrierException ignored) {
        }

        // Upload details are recorded on a separate thread, so start() does not wait for the DNS
        // lookup.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ignored) {
                }

                result.uploadUrl = provider.getUrl();
                result.uploadThreadCount = threadCount;

                try {
                    URL u = new URL(provider.getUrl());

                    // A failed lookup or a malformed URL leaves the IP address and host name
                    // fields unset.
                    InetAddress address = InetAddress.getByName(u.getHost());
                    result.uploadIpAddress = address.getHostAddress();
                    result.uploadHostName = address.getCanonicalHostName();


                } catch (UnknownHostException | MalformedURLException e) {
                }

            }
        }).start();

    }

    /**
     * Ends the test and records the final figures; both the traffic and the buffer figures are set
     * from startTime in either mode. Example: startTime 5000 and a run at 15000 give durations of
     * 10000 ms.
     */
    TimerTask monitorTask = new TimerTask() {
        @Override
        public void run() {
            // Only the first run acts, whether it comes from the scheduled task or from a writer
            // that passed durationLimit.
            if (!stopped) {
                stopped = true;
                timer.cancel();
                result.setTrafficDuration(SystemClock.elapsedRealtime() - startTime);
                result.setTrafficBytes(trafficBytes);

                result.setBufferDuration(SystemClock.elapsedRealtime() - startTime);
                result.setBufferBytes(bytesWritten);

                notifySample();
                notifyUpdate();
            }
        }
    };


    // Samples the OS transmit counter every 30 ms while the test runs
    private Runnable trafficMonitorLoop = new Runnable() {

        @Override
        public void run() {
            try {
                barrier.await();

                // The baseline is read after the barrier, so only transmit traffic counted from
                // then on is added.
                long prevBytes = SpeedtestUtils.getTxBytes();
                long prevTime = 0;
                long sampleStartTime;

                while (!stopped) {
                    sampleStartTime = SystemClock.elapsedRealtime();
                    // Spins without sleeping until more than 30 ms have passed since the previous
                    // sample; prevTime starts at 0, so the first pass samples at once.
                    if (sampleStartTime <= prevTime + 30) {
                        continue;
                    }

                    long newBytes = SpeedtestUtils.getTxBytes();
                    long diff = newBytes - prevBytes;

                    addTrafficBytes(diff);

                    long sampleTime = SystemClock.elapsedRealtime();
                    // The first sample fixes startTime and schedules the monitor, and its bytes
                    // still go into trafficBytes; a first sample taken after the test stopped
                    // schedules nothing.
                    boolean warmedUp = sampleStarted.getAndSet(true) || stopped;

                    if (!warmedUp) {
                        startTime = sampleTime;
                        scheduleMonitor();
                    } else {
                        lastUpdate = SystemClock.elapsedRealtime();
                        result.setTrafficDuration(sampleTime - startTime);
                        result.setTrafficBytes(trafficBytes);

                        if (result.trafficDuration >= 1) {
                            notifySample();
                        }
                    }
                    prevBytes = newBytes;
                    prevTime = sampleStartTime;


                }

            } catch (InterruptedException | BrokenBarrierException ignored) {
            }
        }
    };

    /**
     * Cancelling first drops any tasks still pending from an earlier run.
     */
    final void resetTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
    }

    /**
     * Runs once per run, from the first OS sample or the first completed write; it tells listeners
     * that measuring has started and runs monitorTask testDuration later.
     */
    final void scheduleMonitor() {
        notifyStart();
        // A TimerTask can be scheduled only once, so each run schedules a new one.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                monitorTask.run();
            }
        }, testDuration);
    }

    /**
     * Asks SpeedtestUtils on the first call and returns the stored answer afterwards, so the mode
     * stays the same during a run.
     */
    final boolean isTrafficStatsSupported() {
        if (trafficStatsSupported == null) {
            trafficStatsSupported = SpeedtestUtils.isTrafficStatsSupported();

        }
        return trafficStatsSupported;
    }
}
