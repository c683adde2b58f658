/*
 * Sends the bytes as one file part of a multipart/form-data request. getBodyPrefix opens that
 * part, and the Content-Type header names the same boundary so that the server can find the part.
 */
package com.raltatia.datacollection.measurements.speedtest;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Uploads a form whose one field carries the bytes. The caller sets the chunking.
 */
class AkamaiUploadProvider extends UploadProvider {
    private static final String BOUNDARY = "raltatiaUploadBoundary";

    AkamaiUploadProvider(String url) {
        super(url);
    }

    @Override
    String getBodyPrefix() {
        // This must use the same BOUNDARY as the header. The blank line after the part's
        // Content-Type ends the part headers, so the bytes follow directly.
        return "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"content\"; filename=\"upload\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
    }

    @Override
    HttpURLConnection openConnection() throws IOException {
        // Keeps the base POST settings and only adds the header.
        HttpURLConnection connection = super.openConnection();
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        return connection;
    }
}
