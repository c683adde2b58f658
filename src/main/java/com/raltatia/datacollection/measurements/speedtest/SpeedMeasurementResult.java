/*
 * Collects one speed test's values from several threads: per-server latency results and a summary,
 * the upload target and its settings, and byte/duration pairs from two sources. Each bytes setter
 * turns its pair into a speed sample using the duration set last, so callers set the duration
 * first. The reported speeds are medians of those samples.
 */
package com.raltatia.datacollection.measurements.speedtest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What one speed test measured. Speeds are in kbit/s: 8 * bytes / milliseconds.
 */
public class SpeedMeasurementResult {

    public enum MonitorType {
        OS_TRAFFIC, SENT_TO_BUFFER_OR_REC_FROM_BUFFER
    }

    public static class HttpLatencyTestResult {
        public String url;
        public String name;
        public String ipAddress;
        public String hostName;
        /**
         * A synchronized list, so test threads can add latencies while others read them.
         */
        public final List<Float> latencies = Collections.synchronizedList(new ArrayList<Float>());
    }

    public HttpLatencyTestResult httpLatencySummary;
    public List<HttpLatencyTestResult> httpLatencyResults;
    /**
     * True until something sets it to false.
     */
    public volatile boolean noLatencyMeasured = true;

    public volatile MonitorType monitorType;
    public volatile String uploadUrl;
    public volatile int uploadThreadCount;
    public volatile String uploadIpAddress;
    public volatile String uploadHostName;
    public volatile long uploadStartDelay;

    public volatile long bufferDuration;
    public volatile long bufferBytes;
    /**
     * Filled only through setBufferBytes; getBufferSpeed reads it as a median.
     */
    public final List<Long> bufferSpeedSamples = Collections.synchronizedList(new ArrayList<Long>());
    public volatile long trafficDuration;
    public volatile long trafficBytes;
    public final List<Long> trafficSpeedSamples = Collections.synchronizedList(new ArrayList<Long>());

    public void setBufferDuration(long duration) {
        bufferDuration = duration;
    }

    /**
     * Adds a sample over the duration set last, when it is positive.
     */
    public synchronized void setBufferBytes(long bytes) {
        // Synchronized so that the bytes value and its sample are stored together. The duration
        // used is whatever was set last.
        bufferBytes = bytes;
        addSample(bufferSpeedSamples, bytes, bufferDuration);
    }

    public void setTrafficDuration(long duration) {
        trafficDuration = duration;
    }

    public synchronized void setTrafficBytes(long bytes) {
        // Same rule as the buffer: set the traffic duration first.
        trafficBytes = bytes;
        addSample(trafficSpeedSamples, bytes, trafficDuration);
    }

    public long getBufferSpeed() {
        return median(bufferSpeedSamples);
    }

    public long getTrafficSpeed() {
        return median(trafficSpeedSamples);
    }

    /**
     * The plain mean; 0 for none.
     */
    public static double average(List<Float> values) {
        if (values == null || values.isEmpty()) {
            return 0;
        }
        double sum = 0;
        // Iterating a synchronizedList needs the list's own lock.
        synchronized (values) {
            for (Float value : values) {
                sum += value;
            }
        }
        // For example, 10, 20 and 40 give 70 / 3 ≈ 23.33.
        return sum / values.size();
    }

    private static void addSample(List<Long> samples, long bytes, long duration) {
        if (duration > 0) {
            // 1,000,000 bytes over 2000 ms gives 8,000,000 / 2000 = 4000 kbit/s. Integer division
            // drops remainders, and a duration of 0 or less adds no sample.
            samples.add(8L * bytes / duration);
        }
    }

    private static long median(List<Long> samples) {
        List<Long> sorted;
        synchronized (samples) {
            // Copied under the list's lock so that sorting neither holds the lock nor reorders the
            // stored samples.
            sorted = new ArrayList<>(samples);
        }
        if (sorted.isEmpty()) {
            return 0;
        }
        Collections.sort(sorted);
        // For an even count this takes the upper middle: [100, 200, 300, 400] gives index 2, which
        // is 300. An odd count gives the true middle.
        return sorted.get(sorted.size() / 2);
    }
}
