/*
 * Measures HTTP connect latency to every configured latency endpoint in parallel, with one ping
 * thread and one DNS thread per endpoint. Each thread writes into a per-endpoint entry that
 * start() links into the shared result before any thread runs. A timer ends the whole test after
 * the configured maximum duration by setting cancelled and notifying an update. When every
 * endpoint finishes its pings first, the last one replaces that timer with an immediate task that
 * does the same. Listeners therefore get notifySample at the start and notifyUpdate at the end.
 */
package com.raltatia.datacollection.measurements.speedtest;

import android.os.SystemClock;

import com.raltatia.datacollection.configurations.ConfigurationManager;
import com.raltatia.datacollection.configurations.EndpointConfiguration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ParallelHttpLatencyTest extends GenericTest {

    /**
     * Overall limit for the whole test, taken from the ping maximum duration.
     */
    private long timeout;
    /**
     * One entry per endpoint, added in start() in endpoint order; this same list object is set on
     * the result.
     */
    private List<SpeedMeasurementResult.HttpLatencyTestResult> results = new
            ArrayList<>();
    private SpeedMeasurementResult.HttpLatencyTestResult summaryResult = new SpeedMeasurementResult.HttpLatencyTestResult();
    Timer timer;
    /**
     * Set by either timer task; ping loops check it before each attempt.
     */
    volatile boolean cancelled = false;
    final AtomicInteger pendingCount = new AtomicInteger();
    private List<EndpointConfiguration> endpoints;
    private int pingsPerEndpoint;
    /**
     * Pause after each ping, including the last one for an endpoint.
     */
    final long pingIntervalMs;

    public ParallelHttpLatencyTest(ConfigurationManager configurationManager) {
        this.endpoints = configurationManager.getLatencyEndpoints();
        this.timeout =  configurationManager.configuration.getPingMaxDuration();
        this.pingsPerEndpoint = configurationManager.configuration.getNumPings();
        this.pingIntervalMs =  configurationManager.configuration.getPingWaitTime();
    }

    @Override
    final void start(SpeedMeasurementResult result) {
        this.result = result;
        // The lists are handed over before any thread starts, so the result holds the entries as
        // they are filled.
        this.result.httpLatencySummary = summaryResult;
        this.result.httpLatencyResults = results;

        notifySample();

        cancelled = false;
        timer = new Timer();
        try {
            // If scheduling fails, the test has no overall limit and ends only when every endpoint
            // completes its pings.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cancelled = true;
                    timer.cancel();
                    notifyUpdate();
                }
            }, timeout);
        } catch (Exception ignore) {
        }

        // Each endpoint that finishes all of its pings decrements this count.
        pendingCount.set(endpoints.size());

        for (final EndpointConfiguration endpoint : endpoints) {

            final String url = endpoint.url;


            final SpeedMeasurementResult.HttpLatencyTestResult target = new SpeedMeasurementResult.HttpLatencyTestResult();
            target.url = url;
            target.name = endpoint.name;
            results.add(target);

            // DNS details are resolved on their own thread so the lookup does not delay the pings;
            // a failure leaves them unset.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL u = new URL(url);

                        InetAddress address = InetAddress.getByName(u.getHost());

                        target.ipAddress = address.getHostAddress();
                        target.hostName = address.getCanonicalHostName();
                    } catch (UnknownHostException | MalformedURLException ignored) {
                    }
                }
            }
            ).start();

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ignored) {
                    }

                    int attempt = 0;
                    // Example: with 5 pings and a 200 ms interval an endpoint needs five connects
                    // plus 1000 ms of pauses, and it stops early if cancelled.
                    while (!cancelled && attempt < pingsPerEndpoint) {
                        float latency = measureLatency(url);

                        // A failed attempt returns -1 and is not a latency.
                        if (latency >= 0) {
                            target.latencies.add(latency);
                            result.noLatencyMeasured = false;
                        }

                        attempt++;

                        try {
                            Thread.sleep(pingIntervalMs);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // Only endpoints that complete every attempt before cancellation decrement
                    // pendingCount; one that is cut off never does.
                    if (attempt == pingsPerEndpoint && !cancelled) {
                        // Finish early once every endpoint has completed its pings
                        if (pendingCount.decrementAndGet() == 0 && timer != null) {
                            timer.cancel();
                            // A fresh Timer is needed because the cancelled one accepts no new
                            // tasks, and a delay of 0 ends the test at once.
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                               @Override
                                               public void run() {
                                                   cancelled = true;
                                                   timer.cancel();
                                                   notifyUpdate();
                                               }
                                           }, 0
                            );
                        }
                    }

                    measureLatency(url);
                }
            }).start();
        }

    }

    /**
     * @return the connect time in milliseconds, or -1.
     */
    static int measureLatency(String url) {
        // Stays -1 on any caught exception or a status outside 200 to 399.
        int ret = -1;
        HttpURLConnection urlc = null;
        try {

            URL u = new URL(url);

            urlc = (HttpURLConnection) u.openConnection();
            urlc.setRequestProperty("User-Agent", "Android Application:" );
            urlc.setRequestMethod("HEAD");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(ConfigurationManager.getInstance().configuration.getPingTimeout());
            urlc.setReadTimeout(1000);
            // Only connect() is timed and the status is read after the end time, so the wait for
            // the response is not counted. Example: 42 ms to connect and a 301 give 42, while a
            // 404 gives -1.
            long start = SystemClock.elapsedRealtime();
            urlc.connect();
            long end = SystemClock.elapsedRealtime();

            try {
                int responseCode = urlc.getResponseCode();

                ret =  (responseCode >= 200 && responseCode < 400) ? ((int) (end - start)): -1;
            } catch (IOException | ArrayIndexOutOfBoundsException ignored) {
            }
        } catch (SocketTimeoutException ignored) {
        } catch (MalformedURLException ignored) {
        } catch (IOException ignored) {
        } catch (NullPointerException ignored) {
        } finally {
            // The connection is released on every path, including failures.
            if (null != urlc) {
                urlc.disconnect();
            }
        }
        return ret;
    }
}
