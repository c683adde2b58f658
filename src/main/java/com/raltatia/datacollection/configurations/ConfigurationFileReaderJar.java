/*
 * Loads the configuration bundled on the classpath through the class loader, so it needs no
 * Android context; ConfigurationManager.getInstance builds its manager with this reader as the
 * fallback.
 */
package com.raltatia.datacollection.configurations;

import com.raltatia.datacollection.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Responsible for reading configuration from file,
 * that is located NOT inside aar.
 */
class ConfigurationFileReaderJar implements ConfigurationFileReader {

    @Override
    public final String read() {
        return readResource();
    }

    private String readResource() {
        String fileName = "configuration/default_config.json";
        final InputStream is = getClass().getClassLoader().getResourceAsStream(fileName);
        String readResourceFileContent = null;

        // A missing resource gives a null stream and a read failure is swallowed, so both cases
        // return null.
        if (is != null) {
            try {
                readResourceFileContent = StringUtils.readStream(is);
            } catch (IOException e) {
            } finally {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return readResourceFileContent;
    }
}
