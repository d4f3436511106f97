/*
 * Turns system broadcasts into PPPoE manager calls. Daemon state broadcasts are forwarded as event
 * strings. The boot broadcast and ethernet connectivity changes trigger a connect, reconnect or
 * disconnect, depending on the manager's settings and the stored disconnect reason. Enable-state
 * notices become KEY_PPPOE_ENABLED or KEY_PPPOE_DISABLED events, and the disabled case also clears
 * the status notification. A system property records that the boot-time connect has happened, so
 * the boot broadcast and the ethernet-up path do not both perform it.
 */
package com.telvivik.pppoe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;

/**
 * Responds to PPPoE daemon events, boot completion, ethernet connectivity changes and
 * PPPoE enable/disable notifications.
 *
 */
@SuppressWarnings("ConstantConditions")
public class PPPoEReceiver extends BroadcastReceiver {

    private static final String TAG = "PPPoEReceiver";
    private static final boolean DBG = true;

    private static final String ACTION_EVT_PPPOE_STATE = "com.broadcom.bavs.intent.action.EVT_PPPOE_STATE";
    private static final String ACTION_PPPOE_NOTIFY_STATE = "com.android.settings.PPPoE.NOTIFY_STATE";
    private static final String EXTRA_CONNECT_MODE = "CONNECT_MODE";
    private static final String ACTION_AS_BOOT_COMPLETE = "com.telvivik.config.ACTION.UIS_START";
    private static final String ACTION_PPPOE_SET = "com.android.settings.PPPoE.SET";

    private static final String PROP_BOOT_CONNECT_KEY = "net.pppoe.boot_connect";

    private static final int BOOT_NOT_CONNECT = 0;
    private static final int BOOT_CONNECTED = 1;

    private static final long BOOT_CONNECT_DELAYED = 0;

    private Handler mHandler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context must be a PPPoEApplication; any other type makes this cast throw
        // ClassCastException.
        PPPoEApplication appContext = (PPPoEApplication) context.getApplicationContext();

        process(appContext, intent);
    }

    private void process(Context context, Intent intent) {

        String action = intent.getAction();

        if (DBG) Log.d(TAG, "process: action = " + action);

        // Looked up by name for each broadcast. Every handled branch below calls it directly, so
        // the application must supply a manager under this name before such a broadcast arrives.
        PPPoEManager mgr = (PPPoEManager) context.getSystemService("PPPoEManager");

        if (ACTION_EVT_PPPOE_STATE.equals(action)) {
            String event = intent.getStringExtra(PPPoEManager.EXTRA_PARAM1);
            if (DBG) Log.d(TAG, "event=" + event);
            mgr.notifyPPPoEEvent(event);
        } else if (ACTION_AS_BOOT_COMPLETE.equals(action)) {
            // All four conditions must hold. The boot flag stops a second connect when the
            // connectivity path has already made the boot-time connect.
            if (mgr.isEnabled() && mgr.isConnectWhenBoot() && mgr.isEthernetConnected() && !isBootConnect()) {
                setBootConnect(true);
                mgr.connect();
            } else {
                Log.w(TAG, "DO Nothing when received " + action);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info == null || info.getType() != ConnectivityManager.TYPE_ETHERNET) {
                // Only ethernet changes are handled
                return;
            }
            boolean networkConnected = false;

            if (info != null && info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                networkConnected = info.isConnected();
            }

            if (DBG) Log.d(TAG, "process: connected=" + networkConnected + " ConnectWhenBoot=" + isBootConnect());
            // Branches are tried in order, and at most one of them connects. A recorded network
            // change connects at once. A recorded network drop reconnects after RECONNECT_DELAYED,
            // and only when auto-reconnect is on. Otherwise the one-time boot connect runs if it
            // has not been done yet.
            if (networkConnected) {
                if (mgr.isEnabled() && mgr.isReasonNetworkChange()) {
                    if (DBG) Log.d(TAG, "process: Connect for Network Change");
                    mgr.connect();
                } else if (mgr.isEnabled() && mgr.isReasonNetworkDown() && mgr.isAutoReconnect()) {
                    if (DBG) Log.d(TAG, "process: AutoReconnect for Netowrk Down");
                    mgr.reconnect(PPPoEManager.RECONNECT_DELAYED);
                } else if (mgr.isEnabled() && mgr.isConnectWhenBoot() && !isBootConnect()) {
                    setBootConnect(true);
                    if (DBG) Log.d(TAG, "process: ConnectWhenBoot=" + isBootConnect());
                    mgr.connect();
                }
                // Reset after every ethernet-up change, whether or not a branch fired, so a stale
                // reason cannot trigger a connect on a later link event.
                mgr.setReasonProperty(PPPoEManager.REASON_UNKNOWN);
            } else {
                if (mgr.isActive()) {
                    // Stored before disconnect so that, when ethernet comes back, the branch above
                    // finds network_down and can reconnect automatically. A link loss while PPPoE
                    // is inactive leaves the reason unchanged.
                    mgr.setReasonProperty(PPPoEManager.REASON_NETWORK_DOWN);
                    mgr.disconnect();
                } else {
                    if(DBG) Log.d(TAG, "NOT processing action: " + action);
                }
            }
        } else if (ACTION_PPPOE_NOTIFY_STATE.equals(action)) {
            // Mode 1 means enabled. Any other value, including a missing extra (default 0), is
            // treated as disabled and also clears the status notification.
            int connectMode = intent.getIntExtra(EXTRA_CONNECT_MODE, 0);
            if (connectMode == 1) {
                mgr.notifyPPPoEEvent(PPPoEManager.KEY_PPPOE_ENABLED);
            } else {
                mgr.notifyPPPoEEvent(PPPoEManager.KEY_PPPOE_DISABLED);
                PPPoENotifier notifier = new PPPoENotifier(context);
                notifier.disconnect();
            }
        }
    }

    /**
     * Stored as 1 or 0 in a system property rather than a field, so the flag is shared across
     * receiver objects and persists between broadcasts.
     */
    private void setBootConnect(boolean isConnected) {
        if (DBG) Log.d(TAG, "setBootConnect: " + isConnected);
        if (isConnected) {
            SystemProperties.set(PROP_BOOT_CONNECT_KEY, "1");
        } else {
            SystemProperties.set(PROP_BOOT_CONNECT_KEY, "0");
        }
    }

    /**
     * A missing property reads as BOOT_NOT_CONNECT; only the value 1 counts as done.
     */
    private boolean isBootConnect() {
        if (DBG) Log.d(TAG, "isBootConnect");
        int value = SystemProperties.getInt(PROP_BOOT_CONNECT_KEY, BOOT_NOT_CONNECT);
        return value == BOOT_CONNECTED;
    }
}
