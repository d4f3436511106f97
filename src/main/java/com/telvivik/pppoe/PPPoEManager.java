/*
 * Defines the shared face of the PPPoE service: int codes for states, events and network modes,
 * broadcast action and extra names, and abstract connect, configuration and status methods that a
 * concrete subclass fills in. Network mode and the last disconnect reason are kept in system
 * properties rather than fields, so every manager instance reads the same values. Each setter maps
 * an int constant to a fixed word, and its getter maps the word back, falling back to the NONE or
 * UNKNOWN value. The stateString, eventString and reasonString helpers turn codes into log text.
 * Instances come from getInstance, which first asks the application context for a registered
 * manager, or from createPPPoEManager.
 */
package com.telvivik.pppoe;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to open up PPPoE network on the device.
 */
public abstract class PPPoEManager {
    public static final String TAG = "PPPoEManager";
    /**
     * When true, the mode and reason getters and setNetMode log each read and write at debug
     * level; setReasonProperty logs at info level regardless.
     */
    public static final boolean DBG = true;

    /**
     * Broadcast event action, include PPPoE event, bound param is Intent.getStringExtra(PARAM1)
     */
    public static final String ACTION_PPPOE_STATE_CHANGED = "com.telvivik.pppoe.EVENT.STATE_CHANGED";

    /**
     * Param key of ACTION_PPPOE_STATE_CHANGED
     */
    public static final String EXTRA_PARAM1 = "PARAM1";

    /**
     * String forms of PPPoE events, as carried in the broadcast extra and passed to
     * notifyPPPoEEvent; the receiver passes KEY_PPPOE_ENABLED or KEY_PPPOE_DISABLED when the
     * enable state changes. No method in this class converts between these words and the EVENT_
     * int codes.
     */
    public static final String KEY_PPPOE_ENABLED = "enabled";
    public static final String KEY_PPPOE_DISABLED = "disabled";
    public static final String KEY_CONNECTING_TIMEOUT = "timeout";
    public static final String KEY_CONNECTING_DENY = "deny";
    public static final String KEY_TERMINATED = "terminated";
    public static final String KEY_CONNECTING_NONEXISTENT = "nonexistent";
    public static final String KEY_CONNECTED = "connected";
    public static final String KEY_MODEM_HANGUP = "modemhangup";
    public static final String KEY_AUTH_SUCCEEDED = "authsucceeded";

    /**
     * Event, PPPoE enabled
     */
    public static final int EVENT_PPPOE_ENABLED                 = 10;
    /**
     * Event, PPPoE disabled
     */
    public static final int EVENT_PPPOE_DISABLED                = 11;
    /**
     * Event, PPPoE enabled timeout
     */
    public static final int EVENT_PPPOE_ENABLED_TIMEOUT         = 12;
    /**
     * Event, PPPoE disabled timeout
     */
    public static final int EVENT_PPPOE_DISABLED_TIMEOUT        = 13;
    /**
     * Event, When PPPoE on connecting state timeout
     */
    public static final int EVENT_CONNECTING_STATE_TIMEOUT      = 14;
    /**
     * Event, When PPPoE on disconnecting state timeout
     */
    public static final int EVENT_DISCONNECTING_STATE_TIMEOUT   = 15;

    /**
     * Daemon event codes 20 to 26, grouped under the daemon heading in eventString;
     * PPPoENotifier.toastReason shows a message for five of them, all but EVENT_AUTH_SUCCEEDED and
     * EVENT_CONNECTED.
     */
    public static final int EVENT_AUTH_SUCCEEDED                = 20;
    public static final int EVENT_CONNECTING_DENY               = 21;
    public static final int EVENT_CONNECTING_TIMEOUT            = 22;
    public static final int EVENT_CONNECTING_NONEXISTENT        = 23;
    public static final int EVENT_CONNECTED                     = 24;
    public static final int EVENT_TERMINATED                    = 25;
    public static final int EVENT_MODEM_HANGUP                  = 26;

    /**
     * User action codes 1 to 3 sit apart from EVENT_INVALID (0) and the 10 and 20 ranges, so one
     * int can carry any kind of event without clashing.
     */
    public static final int EVENT_CONNECT    = 1;
    public static final int EVENT_DISCONNECT = 2;
    public static final int EVENT_RECONNECT  = 3;

    /**
     * Invalid Event
     */
    public static final int EVENT_INVALID = 0;

    /**
     * PPPoE connection state.
     */
    public static final int STATE_DISCONNECTED  = 0;
    /**
     * The four states run 0 to 3; stateString returns Unknown for any other value.
     */
    public static final int STATE_CONNECTING    = 1;
    public static final int STATE_CONNECTED     = 2;
    public static final int STATE_DISCONNECTING = 3;


    protected Context mContext;
    /**
     * Keeps registered listeners in registration order; addListener keeps the list free of
     * duplicates as judged by equals.
     */
    protected List<PPPoEListener> mListener = new ArrayList<>();

    protected PPPoEManager(Context context) {
        mContext = context;
    }

    /**
     * Builds a new implementation on the given context at each call, without the system service
     * lookup that getInstance tries first.
     */
    public static PPPoEManager createPPPoEManager(Context context) {
        return new PPPoEManagerImpl(context);
    }

    /**
     * Prefers the manager the application context returns for the name PPPoEManager. When that
     * lookup yields null, a new implementation is built on the application context rather than the
     * caller's context, and it is not kept, so each such call returns a different object.
     */
    public static PPPoEManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        PPPoEManager pppoeMgr = (PPPoEManager) appContext.getSystemService("PPPoEManager");
        if (pppoeMgr == null) {
            pppoeMgr = new PPPoEManagerImpl(appContext);
        }

        return pppoeMgr;
    }

    /**
     * The contains check means a listener registered twice is held once, so a single
     * removeListener call drops it completely.
     */
    public void addListener(PPPoEListener listener) {
        if (!mListener.contains(listener)) {
            mListener.add(listener);
        }
    }

    public void removeListener(PPPoEListener listener) {
        mListener.remove(listener);
    }

    /* Network Mode */
    /**
     * Network mode, unknown
     */
    public static final int MODE_NONE   = 0;
    /**
     * Network mode, DHCP
     */
    public static final int MODE_DHCP   = 1;
    /**
     * Network mode, STATIC IP address
     */
    public static final int MODE_STATIC = 2;
    /**
     * Network mode, PPPoE
     */
    public static final int MODE_PPPOE  = 3;
    /**
     * Network mode property key
     */
    public static final String PROP_NET_MODE_KEY = "net.mode";

    /**
     * Writes the mode as a lowercase word into net.mode. Any int outside 1 to 3, for example 7, is
     * stored as none, so getNetMode then returns MODE_NONE.
     */
    public void setNetMode(int mode) {
        String netMode;
        switch(mode) {
            case MODE_DHCP:
                netMode = "dhcp";
                break;
            case MODE_STATIC:
                netMode = "static";
                break;
            case MODE_PPPOE:
                netMode = "pppoe";
                break;
            case MODE_NONE:
            default:
                netMode = "none";
        }
        if (DBG) Log.d(TAG, "setNetMode: " + PROP_NET_MODE_KEY + "=" + netMode);
        SystemProperties.set(PROP_NET_MODE_KEY, netMode);
    }

    /**
     * Reverse of setNetMode. A missing property defaults to none, and any unrecognized word, such
     * as a mixed-case PPPoE, keeps the initial MODE_NONE. The result is therefore one of the four
     * MODE_ values.
     */
    public int getNetMode() {
        int mode = MODE_NONE;

        String netMode = SystemProperties.get(PROP_NET_MODE_KEY, "none");
        if (DBG) Log.d(TAG, "getNetMode: " + PROP_NET_MODE_KEY + "=" + netMode);
        if ("none".equals(netMode))
            mode = MODE_NONE;
        else if ("dhcp".equals(netMode))
            mode = MODE_DHCP;
        else if ("static".equals(netMode))
            mode = MODE_STATIC;
        else if ("pppoe".equals(netMode))
            mode = MODE_PPPOE;

        return mode;
    }

    public boolean isPPPoEMode() {
        return getNetMode() == MODE_PPPOE;
    }

    /* Reason */
    /**
     * Reason, unknown
     */
    public static final int REASON_UNKNOWN           = 0;
    /**
     * Reason, user disabled
     */
    public static final int REASON_USER_DISABLED     = 1;
    /**
     * Reason, user disconnect
     */
    public static final int REASON_USER_DISCONNECT   = 2;
    /**
     * Reason, modem hangup
     */
    public static final int REASON_MODEM_HANGUP      = 3;
    /**
     * Reason, network down, device ethernet port link down / user disconnect ethernet cable
     */
    public static final int REASON_NETWORK_DOWN      = 4;
    /**
     * Reason, network change
     */
    public static final int REASON_NETWORK_CHANGE    = 5;

    /**
     * Holds the reason for the latest disconnect. The receiver stores network_down before dropping
     * the link, reads it when ethernet returns to decide whether to reconnect, and then resets it
     * to unknown.
     */
    private static final String PROP_REASON_KEY = "net.pppoe.reason";
    private static final String PROP_UNKNOWN = "unknown";
    private static final String PROP_USER_DISABLED = "user_disabled";
    private static final String PROP_USER_DISCONNECT = "user_disconnect";
    private static final String PROP_MODEM_HANGUP = "modem_hangup";
    private static final String PROP_NETWORK_DOWN = "network_down";
    private static final String PROP_NETWORK_CHANGE = "network_change";

    /**
     * Maps a REASON_ code to its property word; unlisted codes such as 9 are stored as unknown.
     */
    public void setReasonProperty(int reason) {

        String prop;
        switch (reason) {
            case REASON_USER_DISABLED:
                prop = PROP_USER_DISABLED;
                break;
            case REASON_USER_DISCONNECT:
                prop = PROP_USER_DISCONNECT;
                break;
            case REASON_MODEM_HANGUP:
                prop = PROP_MODEM_HANGUP;
                break;
            case REASON_NETWORK_DOWN:
                prop = PROP_NETWORK_DOWN;
                break;
            case REASON_NETWORK_CHANGE:
                prop = PROP_NETWORK_CHANGE;
                break;
            case REASON_UNKNOWN:
            default:
                prop = PROP_UNKNOWN;
        }
        Log.i(TAG, "setReasonProperty: " + PROP_REASON_KEY + "=" + prop);
        SystemProperties.set(PROP_REASON_KEY, prop);
    }

    /**
     * A missing property defaults to unknown, and any unrecognized word keeps the initial
     * REASON_UNKNOWN, so callers only ever see the six REASON_ values.
     */
    public int getReasonProperty() {
        int reason = REASON_UNKNOWN;
        String prop = SystemProperties.get(PROP_REASON_KEY, PROP_UNKNOWN);
        if (DBG) Log.d(TAG, "getReasonProperty: " + PROP_REASON_KEY + "=" + prop);
        if (prop.equals(PROP_USER_DISABLED)) {
            reason = REASON_USER_DISABLED;
        } else if (prop.equals(PROP_USER_DISCONNECT)) {
            reason = REASON_USER_DISCONNECT;
        } else if (prop.equals(PROP_MODEM_HANGUP)) {
            reason = REASON_MODEM_HANGUP;
        } else if (prop.equals(PROP_NETWORK_DOWN)) {
            reason = REASON_NETWORK_DOWN;
        } else if (prop.equals(PROP_NETWORK_CHANGE)) {
            reason = REASON_NETWORK_CHANGE;
        } else if (prop.equals(PROP_UNKNOWN)){
            reason = REASON_UNKNOWN;
        }

        return reason;
    }

    /**
     * These checks read the property afresh at each call. When ethernet reconnects, the receiver
     * uses them to choose between an immediate connect after a network change and a delayed
     * reconnect after a network drop.
     */
    public boolean isReasonNetworkDown() {
        return getReasonProperty() == REASON_NETWORK_DOWN;
    }

    public boolean isReasonNetworkChange() {
        return getReasonProperty() == REASON_NETWORK_CHANGE;
    }

    /**
     * Produces log text only; unlisted codes share the Reason Unknown text with REASON_UNKNOWN.
     */
    public String reasonString(int reason) {
        String reasonString;
        switch (reason) {
            case REASON_USER_DISABLED:
                reasonString = "Reason User Disabled";
                break;
            case REASON_USER_DISCONNECT:
                reasonString = "Reason User Disconnect";
                break;
            case REASON_MODEM_HANGUP:
                reasonString = "Reason Modem Hangup";
                break;
            case REASON_NETWORK_DOWN:
                reasonString = "Reason Network Down";
                break;
            case REASON_NETWORK_CHANGE:
                reasonString = "Reason Network Change";
                break;
            case REASON_UNKNOWN:
            default:
                reasonString = "Reason Unknown";
        }

        return reasonString;
    }

    public String stateString(int state) {
        String stateString;
        switch (state) {
            case STATE_CONNECTING:
                stateString = "Connecting";
                break;
            case STATE_CONNECTED:
                stateString = "Connected";
                break;
            case STATE_DISCONNECTING:
                stateString = "Disconnecting";
                break;
            case STATE_DISCONNECTED:
                stateString = "Disconnected";
                break;
            default:
                stateString = "Unknown";
        }

        return stateString;
    }

    /**
     * Covers every EVENT_ code declared above. EVENT_INVALID gets its own text, and undeclared
     * values fall through to Event Unknown.
     */
    public String eventString(int event) {
        String eventString;
        switch (event) {
            /* Local Event */
            case EVENT_PPPOE_ENABLED:
                eventString = "Event PPPoE Enabled";
                break;
            case EVENT_PPPOE_DISABLED:
                eventString = "Event PPPoE Disabled";
                break;
            case EVENT_PPPOE_ENABLED_TIMEOUT:
                eventString = "Event PPPoE Enabled Timeout";
                break;
            case EVENT_PPPOE_DISABLED_TIMEOUT:
                eventString = "Event PPPoE Disabled Timeout";
                break;
            case EVENT_CONNECTING_STATE_TIMEOUT:
                eventString = "Event Connecting State Timeout";
                break;
            case EVENT_DISCONNECTING_STATE_TIMEOUT:
                eventString = "Event Disconnecting State Timeout";
                break;

            /* Action Event */
            case EVENT_CONNECT:
                eventString = "Event Connect";
                break;
            case EVENT_DISCONNECT:
                eventString = "Event Disconnect";
                break;
            case EVENT_RECONNECT:
                eventString = "Event Reconnect";
                break;

            /* PPPoE Daemon Event */
            case EVENT_AUTH_SUCCEEDED:
                eventString = "Event Auth Succeeded";
                break;
            case EVENT_CONNECTING_DENY:
                eventString = "Event Connecting Deny";
                break;
            case EVENT_CONNECTING_TIMEOUT:
                eventString = "Event Connecting Timeout";
                break;
            case EVENT_CONNECTING_NONEXISTENT:
                eventString = "Event Connecting Nonexistent";
                break;
            case EVENT_CONNECTED:
                eventString = "Event Connected";
                break;
            case EVENT_MODEM_HANGUP:
                eventString = "Event Modem Hangup";
                break;
            case EVENT_TERMINATED:
                eventString = "Event Terminated";
                break;

            case EVENT_INVALID:
                eventString = "Event Invalid";
                break;

            default:
                eventString = "Event Unknown";
        }

        return eventString;
    }

    /* Action */
    public static final long RECONNECT_DELAYED = 10*1000;
    public static final String ACTION_REQUEST_PPPOE = "com.telvivik.pppoe.intent.action.REQUEST_PPPOE";

    /**
     * Carried out by the concrete subclass. The receiver calls connect and disconnect, calls
     * reconnect with RECONNECT_DELAYED, and calls notifyPPPoEEvent with either the raw broadcast
     * extra or one of the KEY_ words.
     */
    public abstract void connect();
    public abstract void disconnect();
    public abstract void reconnect(long delay);
    public abstract void stopReconnect();
    public abstract void saveConfig();
    public abstract void notifyPPPoEEvent(String event);

    /* Config Interface */
    public abstract boolean isEnabled();
    /**
     * Settings the receiver consults: isEnabled gates every automatic connect, isConnectWhenBoot
     * allows the single boot-time connect, and isAutoReconnect allows reconnecting after a network
     * drop.
     */
    public abstract boolean isConnectWhenBoot();
    public abstract void setConnectWhenBoot(boolean enable);
    public abstract String getUsername();
    public abstract void setUsername(String username);
    public abstract String getPassword();
    public abstract void setPassword(String password);
    public abstract boolean isAutoReconnect();
    public abstract void setAutoReconnect(boolean enable);

    /* Information Interface */
    public static final String INTERFACE_NAME = "ppp0";
    /**
     * The receiver uses isActive to decide whether a lost ethernet link needs a disconnect, and
     * isEthernetConnected to gate the connect on the boot broadcast.
     */
    public abstract boolean isActive();
    public abstract boolean isEthernetConnected();
    public abstract String getPPPoEAddress();
    public abstract int getState();

}
