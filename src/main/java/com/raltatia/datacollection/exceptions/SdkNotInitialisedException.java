package com.raltatia.datacollection.exceptions;

/**
 * Thrown when the SDK cannot be initialised or is used before it was.
 */
public class SdkNotInitialisedException extends Exception {

    /**
     * A checked exception, so callers must handle or declare it.
     */
    public SdkNotInitialisedException(String message) {
        super(message);
    }
}
