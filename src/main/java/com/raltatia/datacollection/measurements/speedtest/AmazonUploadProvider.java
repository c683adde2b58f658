/*
 * Sends the bytes as the raw request body with no prefix, because getBodyPrefix is not overridden.
 */
package com.raltatia.datacollection.measurements.speedtest;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Uploads a plain binary body.
 */
class AmazonUploadProvider extends UploadProvider {

    AmazonUploadProvider(String url) {
        super(url);
    }

    @Override
    HttpURLConnection openConnection() throws IOException {
        HttpURLConnection connection = super.openConnection();
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // A chunk length of 0 lets HttpURLConnection choose its default chunk size, so the body
        // streams without a known length.
        connection.setChunkedStreamingMode(0);
        return connection;
    }
}
