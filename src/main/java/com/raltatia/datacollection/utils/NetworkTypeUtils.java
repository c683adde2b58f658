/*
 * Maps a TelephonyManager network-type constant to a coarse generation bucket, splitting 2G and 3G
 * into a base and an enhanced variant. Constants that are not listed, including
 * NETWORK_TYPE_UNKNOWN and NETWORK_TYPE_GSM, fall to UNKNOWN.
 */
package com.raltatia.datacollection.utils;

import android.telephony.TelephonyManager;

public class NetworkTypeUtils {

    /**
     * Declared from unknown through the slowest bucket to the fastest.
     */
    public enum LatencyGeneration {
        UNKNOWN, TWO_G, TWO_G_P, THREE_G, THREE_G_P, FOUR_G, FIVE_G
    }

    /**
     * Groups TelephonyManager.NETWORK_TYPE_* by the latency they are expected to have.
     */
    public static LatencyGeneration getLatencyGeneration(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return LatencyGeneration.TWO_G;
            // EDGE alone makes up the enhanced 2G bucket.
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return LatencyGeneration.TWO_G_P;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            // TD_SCDMA is grouped with base 3G, not with the HSPA family.
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return LatencyGeneration.THREE_G;
            // The HSPA family, including HSPAP, forms the enhanced 3G bucket.
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return LatencyGeneration.THREE_G_P;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, where traffic is carried over Wi-Fi, is counted as 4G here.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return LatencyGeneration.FOUR_G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return LatencyGeneration.FIVE_G;
            default:
                return LatencyGeneration.UNKNOWN;
        }
    }
}
