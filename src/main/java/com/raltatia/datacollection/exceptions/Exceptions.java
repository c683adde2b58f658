package com.raltatia.datacollection.exceptions;

/**
 * Hands out the credentials interface over a processor.
 */
public class Exceptions {

    /**
     * Returns the same processor, typed as the interface; nothing wraps it.
     */
    public static ExceptionsInterface create(ExceptionsProcessor processor) {
        return processor;
    }
}
