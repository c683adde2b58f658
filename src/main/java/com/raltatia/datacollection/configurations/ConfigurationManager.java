/*
 * Holds the process-wide configuration: getInstance lazily builds one manager with the classpath
 * reader, and its constructor calls loadConfiguration to fill ConfigurationImplementation's static
 * sections. loadConfiguration prefers the downloaded file over the bundled one, then extracts the
 * content, background, speedtest, test_config and video sections, replacing any it cannot find
 * with an empty object. The endpoint and video helpers read those sections back and turn missing
 * or malformed data into empty lists or an EmptyVideoTestConfiguration. The downloader calls
 * loadConfiguration again after saving a new file, replacing the sections seen by every reader.
 */
package com.raltatia.datacollection.configurations;

import com.raltatia.datacollection.exceptions.Exceptions;
import com.raltatia.datacollection.exceptions.ExceptionsInterface;
import com.raltatia.datacollection.exceptions.ExceptionsProcessor;
import com.raltatia.datacollection.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationManager {
    /**
     * volatile so that double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private static volatile ConfigurationManager instance;
    /**
     * Checked first by getServerSelectionMethod; while it is null, that method parses the
     * configuration on each call.
     */
    private ServerSelectionMethod cachedSelectionMethod = null;

    /**
     * Reader of the bundled configuration, used when no downloaded configuration is available.
     */
    private ConfigurationFileReader fileReader;

    private final NetworkConfiguration networkConfiguration;
    public ExceptionsInterface exceptions;
    public final ConfigurationImplementation configuration;



    /**
     * fileReader is assigned before loadConfiguration runs, because loading reads it whenever no
     * downloaded configuration is available.
     */
    private ConfigurationManager(ConfigurationFileReader configurationFileReader) {
        fileReader = configurationFileReader;
        networkConfiguration = new NetworkConfigurationImplementation();
        exceptions = Exceptions.create(new ExceptionsProcessor());
        configuration = new ConfigurationImplementation();
        loadConfiguration();
    }

    public static ConfigurationManager getInstance() {
        ConfigurationManager storedInstance = instance; // Single read

        // The unlocked read avoids synchronizing once the instance exists; the second check inside
        // the lock stops two threads that both saw null from each building a manager.
        if (storedInstance == null) {
            synchronized (ConfigurationManager.class) {
                storedInstance = instance;
                if (storedInstance == null) {
                    instance = new ConfigurationManager(new ConfigurationFileReaderJar());
                }
            }
        }
        return instance;
    }

    public final void loadConfiguration() {
        String downloadedConfig = ConfigurationDownloadedFileReader.readDownloadedConfig();

        String configuration;

        if (downloadedConfig != null && !downloadedConfig.isEmpty()) {
            configuration = downloadedConfig;
        } else {
            configuration = fileReader.read();
        }

        // If the text cannot be parsed or lacks a content object, contentConfig becomes empty, and
        // every section derived from it below is then emptied too.
        try {
            ConfigurationImplementation.contentConfig = new JSONObject(configuration).getJSONObject("content");
        } catch (Exception ignored) {
            ConfigurationImplementation.contentConfig = new JSONObject();
        }

        try {
            ConfigurationImplementation.backgroundConfig = ConfigurationImplementation.contentConfig
                    .getJSONObject("config")
                    .getJSONObject("background");
        } catch (Exception ignored) {
            ConfigurationImplementation.backgroundConfig = new JSONObject();
        }

        try {
            ConfigurationImplementation.speedTestConfig = ConfigurationImplementation.contentConfig
                    .getJSONObject("config")
                    .getJSONObject("speedtest");

            // test_config is nested inside speedtest, so it is read only when speedtest exists.
            // When speedtest is missing, testConfig is emptied with it.
            try {
                ConfigurationImplementation.testConfig = ConfigurationImplementation.speedTestConfig
                        .getJSONObject("test_config");

            } catch (Exception ignored) {
                ConfigurationImplementation.testConfig = new JSONObject();
            }
        } catch (Exception ignored) {
            ConfigurationImplementation.speedTestConfig = new JSONObject();
            ConfigurationImplementation.testConfig = new JSONObject();
        }

        // The video section is loaded only when video_probability_post_speed is non-zero, so
        // backgroundConfig must already hold the newly loaded section at this point.
        if (ConfigurationImplementation.getVideoProbabilityPostSpeed() != 0) {
            try {
                ConfigurationImplementation.videoConfig = ConfigurationImplementation.contentConfig.getJSONObject("config").getJSONObject("video");
            } catch (Exception e) {
                ConfigurationImplementation.videoConfig = new JSONObject();
            }
        } else {
            ConfigurationImplementation.videoConfig = new JSONObject();
        }
    }

    /**
     * Returns the client id from the exceptions component.
     */
    public final String getExceptionsReport() {
        return exceptions.getClientId();
    }

    /**
     * Under MAX_LATENCY_THRESHOLD, room is left for the download servers: with two download
     * servers at most three latency servers are taken. Otherwise up to five latency servers are
     * kept. In both cases the download endpoints are appended. With five or more download servers
     * the cap falls to zero or below and no latency servers are taken.
     */
    public final List<EndpointConfiguration> getLatencyEndpoints() {
        int numberOfAdditionalServers = 0;
        boolean shouldAddDownloadServersToLatencyServers = getServerSelectionMethod() == ServerSelectionMethod.MAX_LATENCY_THRESHOLD;
        if (shouldAddDownloadServersToLatencyServers) {
            final List<EndpointConfiguration> downloadEndpoints = getDownloadEndpoints();
            numberOfAdditionalServers = downloadEndpoints.size();
        }

        List<EndpointConfiguration> endpoints = new ArrayList<>();

        try {
            JSONArray array = ConfigurationImplementation.getLatencyServers();

            int maxLatencyEndpointHosts = 5 - numberOfAdditionalServers;
            int endpointsCount = Math.min(
                    array.length(),
                    maxLatencyEndpointHosts
            );

            for (int index = 0; index < endpointsCount; index++) {
                endpoints.add(new EndpointConfiguration(array.getJSONObject(index)));
            }

            final List<EndpointConfiguration> downloadEndpoints = getDownloadEndpoints();
            endpoints.addAll(downloadEndpoints);
        } catch (JSONException | NullPointerException exc) {
        }

        return endpoints;
    }

    /**
     * A null array gives an empty list; parsing stops at the first failing entry and keeps the
     * ones before it.
     */
    private static List<EndpointConfiguration> parseEndpoints(JSONArray endPointsArray) {
        List<EndpointConfiguration> endpoints = new ArrayList<>();
        if (endPointsArray != null) {
            int endpointsCount = endPointsArray.length();
            try {
                for (int index = 0; index < endpointsCount; index++) {
                    endpoints.add(new EndpointConfiguration(endPointsArray.getJSONObject(index)));
                }
            } catch (JSONException | NullPointerException exc) {
            }
        }
        return endpoints;
    }

    public static List<EndpointConfiguration> getUploadEndpoints() {
        List<EndpointConfiguration> uploadEndpoints;
        try {
            uploadEndpoints = parseEndpoints(ConfigurationImplementation.getUploadServers());
        } catch (JSONException | NullPointerException exc) {
            uploadEndpoints = new ArrayList<>();
        }
        return uploadEndpoints;
    }


    public static List<EndpointConfiguration> getDownloadEndpoints() {
        List<EndpointConfiguration> downloadEndpoints;
        try {
            downloadEndpoints = parseEndpoints(ConfigurationImplementation.getDownloadServers());
        } catch (JSONException | NullPointerException exc) {
            downloadEndpoints = new ArrayList<>();
        }
        return downloadEndpoints;
    }


    /**
     * nextInt(100) yields 0 to 99, so the value acts as a percentage: 30 selects a video test on
     * draws 0 to 29, 0 never selects one, and 100 or more always does.
     */
    public static boolean isVideoTestSelected() {
        int probabilityPostSpeed = ConfigurationImplementation.getVideoProbabilityPostSpeed();
        return new Random().nextInt(100) < probabilityPostSpeed;
    }

    /**
     * Builds one configuration per entry of the video tests array and returns the one at the index
     * Utils.pickWeightedIndex gives for their probabilities; a missing tests key or no parsed
     * entries gives an EmptyVideoTestConfiguration.
     */
    public static VideoTestConfiguration getVideoTestConfiguration() {

        List<VideoTestConfiguration> videoTests = new ArrayList<>();
        JSONArray testsArray;

        try {
            testsArray = ConfigurationImplementation.getTests();
            for (int i=0; i < testsArray.length(); i++) {
                videoTests.add(new VideoTestConfiguration(testsArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
        }

        if (videoTests.isEmpty()) {

            return new EmptyVideoTestConfiguration();

        } else {

            int[] probabilities = new int[videoTests.size()];
            for (int i = 0; i < videoTests.size(); i++) {
                probabilities[i] = videoTests.get(i).probability;
            }

            int rand = Utils.pickWeightedIndex(probabilities);

            // An index outside the list falls back to the empty configuration instead of throwing.
            try {
                return videoTests.get(rand);
            } catch (IndexOutOfBoundsException e) {
                return new EmptyVideoTestConfiguration();
            }
        }

    }

    public final ServerSelectionMethod getServerSelectionMethod() {
        if (cachedSelectionMethod != null) {
            return cachedSelectionMethod;
        }

        ServerSelectionMethod result;
        try {
            // The configured text is upper-cased before matching, so "max_latency_threshold"
            // becomes MAX_LATENCY_THRESHOLD; unknown text or a missing key gives UNKNOWN.
            result = ServerSelectionMethod.valueOf(
                    ConfigurationImplementation.getServerSelectionMethod().toUpperCase());
        } catch (IllegalArgumentException | JSONException ignored) {
            result = ServerSelectionMethod.UNKNOWN;
        }
        return result;
    }

    public enum VideoPlatform {
        UNKNOWN("Unknown"),
        YOUTUBE("MediaPlayer-youtube"),
        FACEBOOK("MediaPlayer-facebook"),
        NETFLIX("MediaPlayer-netflix"),
        RALTATIA("MediaPlayer-raltatia");

        public String platformName;
        VideoPlatform(String platformName) {
            this.platformName = platformName;
        }
    }
    public enum ServerSelectionMethod {
        MAX_LATENCY_THRESHOLD,
        UNKNOWN
    }

}
