package com.raltatia.datacollection;

import okhttp3.OkHttpClient;

/**
 * Build settings of the SDK.
 */
public final class BuildConfig {

    /**
     * Applied once to the shared HTTP client. An app, or a test, may replace it to adjust the
     * client, for example to send the SDK's requests to another server.
     */
    public static HttpClientConfigurator httpClientConfigurator = new HttpClientConfigurator() {
        @Override
        public OkHttpClient configure(OkHttpClient client) {
            return client;
        }
    };

    public interface HttpClientConfigurator {
        OkHttpClient configure(OkHttpClient client);
    }
}
