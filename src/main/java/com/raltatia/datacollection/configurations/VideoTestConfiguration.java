package com.raltatia.datacollection.configurations;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One configured video test; its probability weighs it against the others.
 */
public class VideoTestConfiguration {
    public final int probability;

    public VideoTestConfiguration(JSONObject videoTest) throws JSONException {
        // Required: getInt throws JSONException when probability is missing or not numeric.
        this(videoTest.getInt("probability"));
    }

    /**
     * Package-private, so that EmptyVideoTestConfiguration can pass 0 without any JSON.
     */
    VideoTestConfiguration(int probability) {
        this.probability = probability;
    }
}
