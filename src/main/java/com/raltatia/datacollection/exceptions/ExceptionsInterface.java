package com.raltatia.datacollection.exceptions;

/**
 * The client credentials that the SDK sends with its requests.
 */
public interface ExceptionsInterface {

    /**
     * ExceptionsProcessor never returns null here; a missing value comes back empty.
     */
    String getClientId();

    String getClientSecret();
}
