/*
 * Answers both operator queries by fetching TelephonyManager from the given context on each call;
 * nothing is cached between calls.
 */
package com.raltatia.datacollection.configurations;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The network operator (MCC+MNC) of the registered network and of the SIM.
 */
public class NetworkConfigurationImplementation implements NetworkConfiguration {

    @Override
    public String getNetworkId(Context context) {
        // Operator code of the network the device is registered on.
        return getTelephonyManager(context).getNetworkOperator();
    }

    @Override
    public String getNetworkSimId(Context context) {
        // Operator code stored on the SIM, which can differ from the registered network while
        // roaming.
        return getTelephonyManager(context).getSimOperator();
    }

    /**
     * The cast holds because TELEPHONY_SERVICE yields a TelephonyManager.
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
