/*
 * Returns the text of the configuration saved in the app's private storage, or null when none is
 * usable; ConfigurationManager.loadConfiguration calls it first and falls back to a bundled reader
 * on null.
 */
package com.raltatia.datacollection.configurations;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

class ConfigurationDownloadedFileReader {
    public static String readDownloadedConfig() {
        String readConfiguration = null;

        if (RaltaTiaNdcSdk.appContext != null) {
            InputStream fis = null;
            try {
                fis = RaltaTiaNdcSdk.appContext.openFileInput("default_config.json");
                if (fis != null) {
                    readConfiguration = StringUtils.readStream(fis);
                    // Content this short is not taken as a usable configuration
                    if (readConfiguration.length() > 10) {
                        return readConfiguration;
                    }
                }
            } catch (IOException ignored) {

            } catch (Exception ignored) {

            } finally {
                // The finally block also runs after the early return, so the stream is closed on
                // success, short content or an exception, and a failed close is ignored so it
                // cannot replace the result.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {

                    }
                }
            }
        }
        // Reached when there is no context, on any exception, or when the content has ten
        // characters or fewer.
        return null;
    }
}
