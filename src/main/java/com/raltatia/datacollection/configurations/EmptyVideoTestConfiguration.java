package com.raltatia.datacollection.configurations;

/**
 * Stands for "no video test".
 */
public class EmptyVideoTestConfiguration extends VideoTestConfiguration {

    /**
     * Probability 0 gives this entry no weight against the other tests.
     */
    public EmptyVideoTestConfiguration() {
        super(0);
    }
}
