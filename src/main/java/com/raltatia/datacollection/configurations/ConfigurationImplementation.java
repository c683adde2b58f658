/*
 * Exposes typed settings read from five JSON sections held in static fields, which
 * ConfigurationManager.loadConfiguration replaces on each load, so every instance and the static
 * getters see the most recently loaded values. Scalar getters go through readInt and readBoolean,
 * which return a built-in default whenever a key is absent or unusable, so they do not throw. The
 * static array and string getters instead propagate JSONException for a missing key, and
 * ConfigurationManager supplies the fallback.
 */
package com.raltatia.datacollection.configurations;

import com.raltatia.datacollection.utils.NetworkTypeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationImplementation implements Configuration {
    /**
     * Each section starts as an empty object, so getters called before any load return their
     * defaults instead of failing.
     */
    static JSONObject speedTestConfig = new JSONObject();
    static JSONObject backgroundConfig = new JSONObject();
    static JSONObject testConfig = new JSONObject();
    static JSONObject contentConfig = new JSONObject();
    static JSONObject videoConfig = new JSONObject();

    ConfigurationImplementation() {
    }

    /**
     * Any exception, such as a missing key, a value of the wrong type or a null object, leaves
     * defaultValue as the result; readBoolean follows the same pattern.
     */
    private static int readInt(JSONObject object, String key, int defaultValue) {
        int value = defaultValue;

        try {
            value = object.getInt(key);
        } catch (Exception e) {
        }

        return value;
    }

    private static boolean readBoolean(JSONObject object, String key, boolean defaultValue) {
        boolean value = defaultValue;

        try {
            value = object.getBoolean(key);
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Maps the network type to a latency generation and reads that generation's key from
     * testConfig, each with its own default: a 2G network with no override gives 415, a 4G one
     * gives 50. UNKNOWN and any unlisted generation both give 90, but only UNKNOWN can be
     * overridden from the configuration.
     */
    @Override
    public final int getServerSelectionLatencyThreshold(int networkType) {
        int thresholdMs;
        switch (NetworkTypeUtils.getLatencyGeneration(networkType)) {
            case UNKNOWN:
                thresholdMs = readInt(testConfig, "server_selection_latency_threshold", 90);
                break;
            case TWO_G:
                thresholdMs = readInt(testConfig, "server_selection_latency_threshold_2g", 415);
                break;
            case TWO_G_P:
                thresholdMs = readInt(testConfig, "server_selection_latency_threshold_2gp", 415);
                break;
            case THREE_G:
                thresholdMs = readInt(testConfig, "server_selection_latency_threshold_3g", 95);
                break;
            case THREE_G_P:
                thresholdMs = readInt(testConfig, "server_selection_latency_threshold_3gp", 80);
                break;
            case FOUR_G:
                thresholdMs = readInt(testConfig, "server_selection_latency_threshold_4g", 50);
                break;
            default:
                thresholdMs = 90;
        }
        return thresholdMs;
    }

    @Override
    public final int getPingTimeout() {
        // speedTestConfig is reset to empty when the speedtest section is missing, so every
        // speed-test getter then returns its default.
        return readInt(speedTestConfig, "ping_timeout", 3000);
    }


    @Override
    public final int getDownloadThreads() {
        return readInt(speedTestConfig, "download_threads", 4);
    }

    @Override
    public final int getUploadThreads() {
        return readInt(speedTestConfig, "upload_threads", 2);
    }


    @Override
    public final int getDownloadDurationBg() {
        return readInt(speedTestConfig, "download_duration_bg", 5000);
    }

    @Override
    public final int getDownloadDurationFg() {
        return readInt(speedTestConfig, "download_duration_fg", 10000);
    }

    @Override
    public final int getUploadDurationBg() {
        return readInt(speedTestConfig, "upload_duration_bg", 5000);
    }

    @Override
    public final int getUploadDurationFg() {
        return readInt(speedTestConfig, "upload_duration_fg", 10000);
    }

    @Override
    public final int getDownloadTimeout() {
        return readInt(speedTestConfig, "download_timeout", 5000);
    }

    @Override
    public final int getUploadTimeout() {
        return readInt(speedTestConfig, "upload_timeout", 5000);
    }

    @Override
    public final int getTargetDtDeltaInterval() {
        // With no background section, these getters leave core and both speed tests disabled and
        // wifi scanning enabled.
        return readInt(backgroundConfig, "target_dt_delta_interval", 400);
    }

    @Override
    public final int getMinimumWifiscanIntervalMs() {
        return readInt(backgroundConfig, "minimum_wifiscan_interval_ms", 1200000);
    }

    @Override
    public final boolean isWifiscanEnabled() {
        return readBoolean(backgroundConfig, "wifiscan_enabled", true);
    }

    @Override
    public final boolean isSpeedOneshotEnabled() {
        return readBoolean(backgroundConfig, "speed_oneshot_enabled", false);
    }

    @Override
    public final int getSpeedOneshotDelayMs() {
        return readInt(backgroundConfig, "speed_oneshot_delay_ms", 20000);
    }

    @Override
    public final int getCoreDelayStandard() {
        return readInt(backgroundConfig, "core_delay_standard", 1000);
    }

    @Override
    public final int getCorePeriodStandard() {
        return readInt(backgroundConfig, "core_period_standard", 15000);
    }

    @Override
    public final int getSpeedCellDelay() {
        return readInt(backgroundConfig, "speed_cell_delay", 86400000);
    }

    @Override
    public final int getSpeedCellPeriod() {
        return readInt(backgroundConfig, "speed_cell_period", 432000000);
    }

    @Override
    public final int getSpeedWifiDelay() {
        return readInt(backgroundConfig, "speed_wifi_delay", 432000000);
    }

    @Override
    public final int getSpeedWifiPeriod() {
        return readInt(backgroundConfig, "speed_wifi_period", 432000000);
    }

    @Override
    public final boolean isCoreEnabled() {
        return readBoolean(backgroundConfig, "core_enabled", false);
    }

    @Override
    public final boolean isSpeedCellEnabled() {
        return readBoolean(backgroundConfig, "speed_cell_enabled", false);
    }

    @Override
    public final boolean isSpeedWifiEnabled() {
        return readBoolean(backgroundConfig, "speed_wifi_enabled", false);
    }

    /**
     * Static because loadConfiguration reads it before deciding whether to load the video section;
     * the default 0 leaves videoConfig empty.
     */
    public static int getVideoProbabilityPostSpeed() {
        return readInt(backgroundConfig, "video_probability_post_speed", 0);
    }

    /**
     * Unlike the scalar getters these throw JSONException for a missing key; the endpoint helpers
     * in ConfigurationManager catch it and return empty or partly filled lists.
     */
    public static JSONArray getLatencyServers() throws JSONException {
        return testConfig.getJSONArray("latency_servers");
    }

    public static JSONArray getDownloadServers() throws JSONException {
        return testConfig.getJSONArray("download_servers");
    }

    public static JSONArray getUploadServers() throws JSONException {
        return testConfig.getJSONArray("upload_servers");
    }

    public static String getServerSelectionMethod() throws JSONException {
        return testConfig.getString("server_selection_method");
    }

    /**
     * Holds the video section only if the video probability was non-zero at load time; otherwise
     * the tests key is missing and getVideoTestConfiguration returns an
     * EmptyVideoTestConfiguration.
     */
    public static JSONArray getTests() throws JSONException {
        return videoConfig.getJSONArray("tests");
    }

    @Override
    public final int getVideoTestLength() {
        return readInt(videoConfig, "test_length", 10000);
    }

    @Override
    public final int getNumPings() {
        return readInt(speedTestConfig, "num_pings", 5);
    }

    @Override
    public final int getPingWaitTime() {
        return readInt(speedTestConfig, "ping_wait_time", 50);
    }

    @Override
    public final int getPingMaxDuration() {
        return readInt(speedTestConfig, "ping_max_duration", 10000);
    }

    @Override
    public final int getMetaId() {
        // RemoteConfigurationDownloaderTask compares this value with the meta id of a downloaded
        // configuration to decide whether to store it; -999 is returned when contentConfig has no
        // metaId.
        return readInt(contentConfig, "metaId", -999);
    }
}
