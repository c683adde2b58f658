package com.raltatia.datacollection.configurations;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server of a configured list: its url, which is required, and its name.
 */
public class EndpointConfiguration {
    public final String url;
    public final String name;

    public EndpointConfiguration(JSONObject endpoint) throws JSONException {
        // getString throws JSONException when url is absent, so every endpoint has one.
        url = endpoint.getString("url");
        // name is null when it is absent.
        name = endpoint.optString("name", null);
    }
}
