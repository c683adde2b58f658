package com.raltatia.datacollection.configurations;

import org.json.JSONException;
import org.json.JSONObject;

class RemoteConfigurationMetaIdExtractor {

    /**
     * content.metaId of a configuration; JSONException when it is absent.
     */
    static int extractMetaId(JSONObject configuration) throws JSONException {
        // getJSONObject and getInt both throw JSONException, so a missing content object fails
        // too.
        return configuration.getJSONObject("content").getInt("metaId");
    }
}
