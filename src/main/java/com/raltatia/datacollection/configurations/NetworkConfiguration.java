package com.raltatia.datacollection.configurations;

import android.content.Context;

/**
 * The operators that the configuration request names.
 */
public interface NetworkConfiguration {

    /**
     * The registered network's operator. The SIM's may differ, as when roaming.
     */
    String getNetworkId(Context context);

    String getNetworkSimId(Context context);
}
