package com.raltatia.datacollection;

/**
 * Told the outcome of a remote configuration download; see RemoteConfigurationDownloaderTask for
 * the status codes.
 */
public interface RemoteConfigurationListener {

    /**
     * A boxed Integer, so check the status for null before unboxing it.
     */
    void onRemoteConfigurationReceived(Integer status);
}
