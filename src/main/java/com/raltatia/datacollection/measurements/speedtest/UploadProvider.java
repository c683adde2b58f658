package com.raltatia.datacollection.measurements.speedtest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A CDN that takes upload test traffic.
 */
abstract class UploadProvider {
    private final String url;

    UploadProvider(String url) {
        this.url = url;
    }

    String getUrl() {
        return url;
    }

    /**
     * Written before the uploaded bytes; null for none.
     */
    String getBodyPrefix() {
        // Null here, so subclasses without a form wrapper send the raw bytes.
        return null;
    }

    /**
     * A POST whose body is streamed as it is written.
     */
    HttpURLConnection openConnection() throws IOException {
        // Opening does not connect yet, so subclasses can still set headers and streaming after
        // super returns.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        return connection;
    }
}
