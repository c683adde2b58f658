/*
 * Reads the configuration bundled as a raw Android resource into a string, as one
 * ConfigurationFileReader implementation; it returns null when there is no application context or
 * reading fails.
 */
package com.raltatia.datacollection.configurations;

import android.support.annotation.RawRes;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.R;
import com.raltatia.datacollection.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Responsible for reading configuration from file,
 * that is located inside aar.
 */
class ConfigurationFileReaderAar implements ConfigurationFileReader {
    private int resourceId = R.raw.default_config;

    @Override
    public final String read() {
        return readRawResource(resourceId);
    }

    private static String readRawResource(@RawRes int resource) {
        String readResourceFileContent = null;
        if (RaltaTiaNdcSdk.appContext != null) {

            // The resource id is fixed by the field, so read() always opens the same bundled
            // resource.
            InputStream inputStream = RaltaTiaNdcSdk.appContext.getResources().openRawResource(
                    resource);

            if (inputStream != null) {
                try {
                    // An IOException while reading leaves the content null, so read() returns
                    // null, which the interface documents as a configuration that hasn't been
                    // read; the stream is still closed in finally.
                    readResourceFileContent = StringUtils.readStream(
                            inputStream);

                } catch (IOException e) {
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return readResourceFileContent;
    }
}
