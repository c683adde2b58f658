package com.raltatia.datacollection.configurations;

/**
 * Source of the bundled configuration, used when no downloaded configuration exists.
 */
interface ConfigurationFileReader {

    /**
     * Reads configuration from file.
     *
     * @return contents of configuration file,
     * null if config hasn't been read.
     */
    String read();
}
