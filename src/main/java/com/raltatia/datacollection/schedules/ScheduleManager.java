/*
 * Converts system broadcasts into Event values and passes each one to RoutineService. One static
 * receiver is registered through register, and its onReceive maps each intent with toEvent,
 * dropping those that map to nothing, then calls notifyEvent. notifyEvent is public, so other code
 * can deliver events that toEvent never returns, such as DEVICE_BOOT, along the same path.
 */
package com.raltatia.datacollection.schedules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.routines.RoutineService;

/**
 * Turns Android's broadcasts into events and hands each event to the running routines.
 */
public class ScheduleManager {

    public enum Event {
        DEVICE_BOOT,
        SCREEN_ON,
        SCREEN_OFF,
        CALL_STARTED,
        CALL_ENDED,
        POWER_CONNECTED,
        WIFI_CONNECTED,
        WIFI_DISCONNECTED,
        SIGNIFICANT_LOCATION_AND_TIME_CHANGE,
        HAS_RECENT_LOCATION,
        INTENSIVE_DATA_TRANSFER_OFF
    }

    /**
     * The context the receiver was last registered on, kept so that register can tell a repeated
     * call apart from a new one.
     */
    private static Context registeredContext;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Event event = toEvent(intent);
            if (event != null) {
                notifyEvent(event);
            }
        }
    };

    /**
     * Registers the receiver once on the given application context.
     */
    public static synchronized void register(Context context) {
        // Compared by identity: only the same context object is skipped, and any other context,
        // even one for the same app, registers the receiver again.
        if (registeredContext == context) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The field is set only after registerReceiver returns, so if registration throws, the
        // next call tries again.
        context.registerReceiver(receiver, filter);
        registeredContext = context;
    }

    public static void notifyEvent(Event event) {
        RoutineService.onEvent(event);
    }

    private static Event toEvent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            return Event.SCREEN_ON;
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            return Event.SCREEN_OFF;
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            return Event.POWER_CONNECTED;
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            // OFFHOOK maps to CALL_STARTED and IDLE maps to CALL_ENDED. Any other state, such as
            // ringing, or a missing extra falls through to the null at the end.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                return Event.CALL_STARTED;
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                return Event.CALL_ENDED;
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A Wi-Fi change without network info gives no event. Otherwise only a connected state
            // is WIFI_CONNECTED, and every other state, including connecting, is
            // WIFI_DISCONNECTED.
            if (networkInfo != null) {
                return networkInfo.isConnected() ? Event.WIFI_CONNECTED : Event.WIFI_DISCONNECTED;
            }
        }
        // A null return makes onReceive ignore the intent.
        return null;
    }
}
