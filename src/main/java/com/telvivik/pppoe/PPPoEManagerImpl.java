/*
 * Runs a PPPoE connection state machine. It turns user requests (connect, disconnect, reconnect)
 * and PPPoE event names from outside into messages on a main-looper handler, which passes each one
 * to the current State object. Each State asks for work through ConfigManager writes and
 * ACTION_REQUEST_PPPOE broadcasts, then moves to another state with changeState. It also notifies
 * listeners, the notifier and DnsManager, and arms or cancels delayed timeout messages. The
 * current state is kept in the system property net.pppoe.state and read back in the constructor.
 * PPPoE settings are read and written through ConfigManager under "Net Config".
 */
package com.telvivik.pppoe;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import com.telvivik.config.ConfigManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds one reusable State object per connection state and swaps mPPPoEState among them. Every
 * event is handled on the main looper through mEventHandler.
 */
class PPPoEManagerImpl extends PPPoEManager {

    public static final String TAG = "PPPoEManagerImpl";
    public static final boolean DBG = true;

    /**
     * Delay in milliseconds (15 s) for the enabled, disabled, connecting-state and
     * disconnecting-state timeout messages.
     */
    private static final long EVENT_DELAYED = 15 * 1000;
    /**
     * Period in milliseconds (30 s) used to re-arm MSG_REQUEST_RECONNECT after each one fires.
     * While PPPoE stays enabled, a reconnect repeats every 30 s until stopReconnect removes it.
     */
    private static final long RECONNECT_INTERVAL = 30 * 1000;

    /**
     * Message codes for mEventHandler. Only MSG_PPPOE_EVENT carries data, the event code in arg1.
     * The others are timers with no payload, and they are cancelled by their what value.
     */
    public static final int MSG_PPPOE_EVENT = 1;
    public static final int MSG_PPPOE_ENABLED_TIMEOUT = 2;
    public static final int MSG_PPPOE_DISABLED_TIMEOUT = 3;
    public static final int MSG_CONNECTING_STATE_TIMEOUT = 4;
    public static final int MSG_DISCONNECTING_STATE_TIMEOUT = 5;
    public static final int MSG_REQUEST_RECONNECT = 6;

    /**
     * Values put in EXTRA_PARAM1 of the ACTION_REQUEST_PPPOE broadcast to tell its receiver which
     * action to take.
     */
    private static final int REQUEST_DISCONNECT = 0;
    private static final int REQUEST_CONNECT = 1;
    private static final int REQUEST_RECONNECT = 2;

    private Handler mHandler = new Handler();

    /**
     * One instance per state, reused on every transition. mPPPoEState must start as DISCONNECTED
     * because the constructor calls getStateProperty on it before any setState.
     */
    private State DISCONNECTED = new DisconnectedState(STATE_DISCONNECTED);
    private State CONNECTING = new ConnectingState(STATE_CONNECTING);
    private State CONNECTED = new ConnectedState(STATE_CONNECTED);
    private State DISCONNECTING = new DisconnectingState(STATE_DISCONNECTING);
    private State mPPPoEState = DISCONNECTED;

    private PPPoENotifier mNotifier;
    private EventHandler mEventHandler;

    private DnsManager mDnsManager;

    /**
     * Static table from event name to event code, read by convertPPPoEEvent. A name that is not in
     * the table converts to 0.
     */
    private static HashMap<String, PPPoEEvent> mEventMap = new HashMap<String, PPPoEEvent>();
    static {
        // Maps PPPoE event names to event codes.
        mEventMap.put(KEY_PPPOE_ENABLED, new PPPoEEvent(EVENT_PPPOE_ENABLED, KEY_PPPOE_ENABLED));
        mEventMap.put(KEY_PPPOE_DISABLED, new PPPoEEvent(EVENT_PPPOE_DISABLED, KEY_PPPOE_DISABLED));
        mEventMap.put(KEY_AUTH_SUCCEEDED, new PPPoEEvent(EVENT_AUTH_SUCCEEDED, KEY_AUTH_SUCCEEDED));
        mEventMap.put(KEY_CONNECTING_DENY,
                new PPPoEEvent(EVENT_CONNECTING_DENY, KEY_CONNECTING_DENY));
        mEventMap.put(KEY_CONNECTING_TIMEOUT,
                new PPPoEEvent(EVENT_CONNECTING_TIMEOUT, KEY_CONNECTING_TIMEOUT));
        mEventMap.put(KEY_CONNECTING_NONEXISTENT,
                new PPPoEEvent(EVENT_CONNECTING_NONEXISTENT, KEY_CONNECTING_NONEXISTENT));
        mEventMap.put(KEY_CONNECTED, new PPPoEEvent(EVENT_CONNECTED, KEY_CONNECTED));
        mEventMap.put(KEY_TERMINATED, new PPPoEEvent(EVENT_TERMINATED, KEY_TERMINATED));
        mEventMap.put(KEY_MODEM_HANGUP, new PPPoEEvent(EVENT_MODEM_HANGUP, KEY_MODEM_HANGUP));
    }

    /**
     * Restores the state object from net.pppoe.state, so a restarted process resumes the last
     * recorded state. setState here only swaps the object: it does not write the property,
     * broadcast or notify. mEventHandler is created last, so sendMessage would only log an error
     * if anything used it earlier in construction.
     */
    PPPoEManagerImpl(Context context) {
        super(context);
        // Restore state from the PPPoE state property.
        int state = mPPPoEState.getStateProperty();
        setState(state);

        mDnsManager = DnsManager.getInstance(mContext);

        mNotifier = new PPPoENotifier(mContext);
        Looper base = Looper.getMainLooper();
        // The handler is bound to the main looper, so all queued events and timeouts run one at a
        // time on the main thread, whichever thread posted them.
        mEventHandler = new EventHandler(base);
    }

    // ********************************************************************
    // Override methods in PPPoEManager.
    @Override
    public int getState() {
        return mPPPoEState.getState();
    }

    @Override
    public boolean isEnabled() {
        // Returns true only when the "Enable PPPoE" value is exactly 1. Any other stored value
        // counts as disabled.
        return ConfigManager.getInstance().getIntConfig("EUI CONFIG MODULE", "Net Config",
                "Enable PPPoE") == 1;
    }

    @Override
    public String getUsername() {
        return ConfigManager.getInstance().getStringConfig("EUI CONFIG MODULE", "Net Config",
                "PPPoE User");
    }

    @Override
    public void setUsername(String username) {
        ConfigManager.getInstance().setConfig("EUI CONFIG MODULE", "Net Config", "PPPoE User",
                username);
    }

    @Override
    public void setPassword(String password) {
        ConfigManager.getInstance().setConfig("EUI CONFIG MODULE", "Net Config", "PPPoE Password",
                password);
    }

    @Override
    public String getPassword() {
        return ConfigManager.getInstance().getStringConfig("EUI CONFIG MODULE", "Net Config",
                "PPPoE Password");
    }

    @Override
    public void setConnectWhenBoot(boolean connect) {
        ConfigManager.getInstance().setConfig("EUI CONFIG MODULE", "Net Config",
                "PPPoE Auto Connect", connect ? 1 : 0);
    }

    @Override
    public boolean isConnectWhenBoot() {
        return ConfigManager.getInstance().getIntConfig("EUI CONFIG MODULE", "Net Config",
                "PPPoE Auto Connect") == 1;
    }

    @Override
    public void setAutoReconnect(boolean reconnect) {
        ConfigManager.getInstance().setConfig("EUI CONFIG MODULE", "Net Config", "PPPoE Auto Recnct",
                reconnect ? 1 : 0);
    }

    @Override
    public boolean isAutoReconnect() {
        return ConfigManager.getInstance().getIntConfig("EUI CONFIG MODULE", "Net Config",
                "PPPoE Auto Recnct") == 1;
    }

    /**
     * The event is queued rather than handled at once, so the state current when the message is
     * handled decides what happens. For example, in ConnectedState the connect is logged and
     * ignored.
     */
    @Override
    public void connect() {
        Log.d(TAG, "connect");
        // Event: request connect.
        dispatchEventASync(EVENT_CONNECT);
    }

    @Override
    public void disconnect() {
        Log.d(TAG, "disconnect");
        // Event: request disconnect.
        dispatchEventASync(EVENT_DISCONNECT);
    }

    /**
     * Does nothing unless PPPoE is enabled in config. sendMessage removes any pending reconnect
     * first, so calling reconnect(5000) and then reconnect(10000) leaves a single message that
     * fires 10000 ms after the second call.
     */
    @Override
    public void reconnect(long delay) {
        Log.d(TAG, "Reconnect: delay=" + delay);
        if (isEnabled()) {
            sendMessage(MSG_REQUEST_RECONNECT, delay);
        }
    }

    @Override
    public void stopReconnect() {
        Log.d(TAG, "stopReconnect");
        removeMessage(MSG_REQUEST_RECONNECT);
    }

    @Override
    public void saveConfig() {
        ConfigManager.getInstance().saveConfig(true);
    }

    @Override
    public void notifyPPPoEEvent(String event) {
        Log.d(TAG, "notifyPPPoEEvent: event=" + event);

        // An unknown name becomes 0 and is still queued. The current state then handles it like
        // any other code with that value.
        int ev = convertPPPoEEvent(event);
        Log.d(TAG, "notifyPPPoEEvent: PPPoEState=" + mPPPoEState.toString());
        dispatchEventASync(ev);
    }

    /**
     * Returns the first non-loopback IPv4 address on INTERFACE_NAME and skips IPv6 addresses. It
     * returns an empty string when the interface does not exist, has no such address, or the
     * lookup throws SocketException.
     */
    @Override
    public String getPPPoEAddress() {
        try {
            NetworkInterface netIf = NetworkInterface.getByName(INTERFACE_NAME);
            if (netIf == null) {
                return "";
            }

            for (Enumeration<InetAddress> enumIpAddr = netIf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (inetAddress.isLoopbackAddress()) {
                    continue;
                }

                if (inetAddress instanceof Inet4Address) {
                    return inetAddress.getHostAddress();
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return "";
    }

    @Override
    public boolean isActive() {
        // True only when config enables PPPoE and the state is anything other than Disconnected,
        // so Connecting and Disconnecting also count as active.
        return isEnabled() && getState() != STATE_DISCONNECTED;
    }

    @Override
    public boolean isEthernetConnected() {
        // Asks ConnectivityManager for the Ethernet network. When no NetworkInfo is returned for
        // that type, Ethernet is reported as not connected.
        ConnectivityManager mConnectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ethernetNetworkInfo = mConnectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        boolean isConnected = false;
        if (ethernetNetworkInfo != null) {
            isConnected = ethernetNetworkInfo.isConnected();
        }

        return isConnected;
    }

    // ********************************************************************
    // State operations.
    private void requestEnabled() {
        // Turns DHCP off and PPPoE on, and persists both before waiting. EVENT_PPPOE_ENABLED
        // should follow; the base State.dispatchEvent cancels this timeout when it arrives,
        // otherwise EVENT_PPPOE_ENABLED_TIMEOUT is dispatched after 15 s.
        Log.d(TAG, "requestEnabled");

        // Set PPPoE config, and save config.
        ConfigManager.getInstance()
                .setConfig("EUI CONFIG MODULE", "Net Config", "Enable DHCP", 0);
        ConfigManager.getInstance().setConfig("EUI CONFIG MODULE", "Net Config",
                "Enable PPPoE", 1);
        ConfigManager.getInstance().saveConfig(true);

        // Time out if the enabled event does not arrive.
        sendMessage(MSG_PPPOE_ENABLED_TIMEOUT, EVENT_DELAYED);
    }

    private void requestDisabled() {
        // Mirrors requestEnabled. It only clears "Enable PPPoE", and EVENT_PPPOE_DISABLED cancels
        // the 15 s disabled timeout.
        Log.d(TAG, "requestDisabled");

        // Set PPPoE config, and save config.
        ConfigManager.getInstance().setConfig("EUI CONFIG MODULE", "Net Config", "Enable PPPoE",
                0);
        ConfigManager.getInstance().saveConfig(true);
        // Time out if the disabled event does not arrive.
        sendMessage(MSG_PPPOE_DISABLED_TIMEOUT, EVENT_DELAYED);
    }

    private void requestConnect() {
        // The connect, disconnect and reconnect requests differ only in the EXTRA_PARAM1 code.
        // They are broadcast to all users and expect the outcome to come back later through
        // notifyPPPoEEvent.
        Log.d(TAG, "requestConnect");
        Intent requestIntent = new Intent(ACTION_REQUEST_PPPOE);
        requestIntent.putExtra(EXTRA_PARAM1, REQUEST_CONNECT);
        mContext.sendBroadcastAsUser(requestIntent, UserHandle.ALL);
    }

    private void requestDisconnect() {
        Log.d(TAG, "requestDisconnect");
        Intent requestIntent = new Intent(ACTION_REQUEST_PPPOE);
        requestIntent.putExtra(EXTRA_PARAM1, REQUEST_DISCONNECT);
        mContext.sendBroadcastAsUser(requestIntent, UserHandle.ALL);
    }

    private void requestReconnect() {
        Log.d(TAG, "requestReconnect");
        Intent requestIntent = new Intent(ACTION_REQUEST_PPPOE);
        requestIntent.putExtra(EXTRA_PARAM1, REQUEST_RECONNECT);
        mContext.sendBroadcastAsUser(requestIntent, UserHandle.ALL);
    }

    private void dispatchEventSync(int event) {
        mPPPoEState.dispatchEvent(event);
    }

    private void dispatchEventASync(int event) {
        dispatchEventASyncDelay(event, 0L);
    }

    /**
     * Every state-machine event travels as MSG_PPPOE_EVENT with its code in arg1. Because of this,
     * removeMessage(MSG_PPPOE_EVENT) would drop all queued events, not just one.
     */
    private void dispatchEventASyncDelay(int event, long delayMillis) {
        Message msg = Message.obtain();
        msg.what = MSG_PPPOE_EVENT;
        msg.arg1 = event;
        mEventHandler.sendMessageDelayed(msg, delayMillis);
    }

    private void removeEvent(int event) {
        if (mEventHandler != null && mEventHandler.hasMessages(event)) {
            Log.d(TAG, "removeEvent: " + eventString(event));
            mEventHandler.removeMessages(event);
        }
    }

    /**
     * Removing before sending keeps at most one pending message per what. A repeated call
     * therefore restarts the delay instead of adding a second timer.
     */
    private void sendMessage(int what, long delay) {
        if (mEventHandler != null) {
            if (DBG)
                Log.d(TAG, "sendMessage: " + messageString(what) + " delay = " + delay);
            mEventHandler.removeMessages(what);
            mEventHandler.sendEmptyMessageDelayed(what, delay);
        } else {
            Log.e(TAG, "sendMessage: mEventHandler is null.");
        }
    }

    private void removeMessage(int what) {
        // The hasMessages check only avoids logging a removal when nothing is pending. The result
        // would be the same without it.
        if (mEventHandler != null && mEventHandler.hasMessages(what)) {
            Log.d(TAG, "removeMessage: " + messageString(what));
            mEventHandler.removeMessages(what);
        }
    }

    /**
     * Builds a log label only. Codes outside the six MSG_ constants are labelled "Unknown".
     */
    private String messageString(int what) {
        String s = "Message ";
        switch (what) {
            case MSG_PPPOE_EVENT:
                s += "PPPoE Event";
                break;
            case MSG_PPPOE_ENABLED_TIMEOUT:
                s += "PPPoE Enabeld Timeout";
                break;
            case MSG_PPPOE_DISABLED_TIMEOUT:
                s += "PPPoE Disabled Timeout";
                break;
            case MSG_CONNECTING_STATE_TIMEOUT:
                s += "Connecting State Timeout";
                break;
            case MSG_DISCONNECTING_STATE_TIMEOUT:
                s += "Disconnecting State Timeout";
                break;
            case MSG_REQUEST_RECONNECT:
                s += "Request Reconnect";
                break;
            default:
                s += "Unknown";
                break;
        }
        return s;
    }

    private int convertPPPoEEvent(String key) {
        // 0 is the result for both null and unmapped keys, so callers cannot tell the two apart.
        int mEvent = 0;
        PPPoEEvent event = mEventMap.get(key);
        if (event != null) {
            Log.d(TAG, "convertPPPoEEvent: " + event.toString());
            mEvent = event.mEvent;
        }
        return mEvent;
    }

    /**
     * Only swaps the state object; any unrecognized code falls back to DISCONNECTED. It writes no
     * property and sends no broadcast, since changeState does both.
     */
    public synchronized void setState(int state) {
        State newState = DISCONNECTED;
        switch (state) {
            case STATE_DISCONNECTED:
                newState = DISCONNECTED;
                break;
            case STATE_CONNECTING:
                newState = CONNECTING;
                break;
            case STATE_CONNECTED:
                newState = CONNECTED;
                break;
            case STATE_DISCONNECTING:
                newState = DISCONNECTING;
                break;
        }
        if (DBG) {
            Log.d(TAG, "setState: PPPoEState: [" + mPPPoEState.toString() + "]" + " --> ["
                    + newState.toString() + "]");
        }
        mPPPoEState = newState;
    }

    /**
     * The order matters: setState first, so that update() runs on the new state and writes the new
     * state's name to net.pppoe.state before the broadcast. The broadcast carries no extras, so
     * receivers must call getState to learn the new state.
     */
    public void changeState(int state) {
        Log.d(TAG, "changeState: state=" + stateString(state));
        setState(state);
        mPPPoEState.update();

        // Send broadcast: PPPoE state changed.
        Intent intent = new Intent(ACTION_PPPOE_STATE_CHANGED);
        mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    // ********************************************************************
    // PPPoE Event Handler.
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: " + messageString(msg.what));
            switch (msg.what) {
                case MSG_PPPOE_EVENT: {
                    synchronized (mEventHandler) {
                        dispatchEvent(msg.arg1);
                    }
                    break;
                }
                case MSG_PPPOE_ENABLED_TIMEOUT: {
                    synchronized (mEventHandler) {
                        // Event: enabled timeout.
                        dispatchEvent(EVENT_PPPOE_ENABLED_TIMEOUT);
                    }
                    break;
                }
                case MSG_PPPOE_DISABLED_TIMEOUT: {
                    synchronized (mEventHandler) {
                        // Event: disabled timeout.
                        dispatchEvent(EVENT_PPPOE_DISABLED_TIMEOUT);
                    }
                    break;
                }
                case MSG_CONNECTING_STATE_TIMEOUT: {
                    synchronized (mEventHandler) {
                        // Event: connecting state timeout.
                        dispatchEvent(EVENT_CONNECTING_STATE_TIMEOUT);
                    }
                    break;
                }
                case MSG_DISCONNECTING_STATE_TIMEOUT: {
                    synchronized (mEventHandler) {
                        // Event: disconnecting state timeout.
                        dispatchEvent(EVENT_DISCONNECTING_STATE_TIMEOUT);
                    }
                    break;
                }
                // After EVENT_RECONNECT is dispatched, reconnect re-arms this same message for 30
                // s. If PPPoE is disabled, reconnect sends nothing and the chain stops. In
                // ConnectingState, EVENT_RECONNECT is only logged, yet the message is still
                // re-armed until toConnected, toDisconnecting or toDisconnected calls
                // stopReconnect.
                case MSG_REQUEST_RECONNECT: {
                    synchronized (mEventHandler) {
                        // Event: request reconnect.
                        dispatchEvent(EVENT_RECONNECT);
                    }
                    reconnect(RECONNECT_INTERVAL);
                    break;
                }
            }
        }

        /**
         * Reads mPPPoEState at dispatch time, so an earlier event in the queue may already have
         * changed which state receives this one.
         */
        private void dispatchEvent(int code) {
            mPPPoEState.dispatchEvent(code);
        }
    }

    // ********************************************************************
    // PPPoE State Machine.
    abstract class State {
        protected static final boolean DBG = true;

        private static final String PROP_STATE_KEY = "net.pppoe.state";
        private static final String PROP_DISCONNECTED = "disconnected";
        private static final String PROP_CONNECTING = "connecting";
        private static final String PROP_CONNECTED = "connected";
        private static final String PROP_DISCONNECTING = "disconnecting";

        private int mState;

        State(int state) {
            mState = state;
        }

        public int getState() {
            return mState;
        }

        protected void setStateProperty() {
            // An unrecognized mState is written as "disconnected".
            String state = PROP_DISCONNECTED;
            switch (mState) {
                case STATE_DISCONNECTED:
                    state = PROP_DISCONNECTED;
                    break;
                case STATE_CONNECTING:
                    state = PROP_CONNECTING;
                    break;
                case STATE_CONNECTED:
                    state = PROP_CONNECTED;
                    break;
                case STATE_DISCONNECTING:
                    state = PROP_DISCONNECTING;
                    break;
            }
            Log.i(TAG, "setStateProperty: net.pppoe.state=" + state);
            SystemProperties.set(PROP_STATE_KEY, state);
        }

        /**
         * Reads the global property, not mState, so the result does not depend on which State
         * instance is asked. A missing or unrecognized value maps to STATE_DISCONNECTED.
         */
        public int getStateProperty() {
            int state = STATE_DISCONNECTED;
            String prop = SystemProperties.get(PROP_STATE_KEY, PROP_DISCONNECTED);
            if (prop.equals(PROP_DISCONNECTED)) {
                state = STATE_DISCONNECTED;
            } else if (prop.equals(PROP_CONNECTING)) {
                state = STATE_CONNECTING;
            } else if (prop.equals(PROP_CONNECTED)) {
                state = STATE_CONNECTED;
            } else if (prop.equals(PROP_DISCONNECTING)) {
                state = STATE_DISCONNECTING;
            }
            return state;
        }

        @Override
        public String toString() {
            String value = "Unknown";
            switch (mState) {
                case STATE_DISCONNECTED:
                    value = "Disconnected";
                    break;
                case STATE_CONNECTING:
                    value = "Connecting";
                    break;
                case STATE_CONNECTED:
                    value = "Connected";
                    break;
                case STATE_DISCONNECTING:
                    value = "Disconnecting";
                    break;
            }
            return value;
        }

        protected void dispatchEvent(int event) {
            Log.i(TAG, "[State] dispatchEvent: " + eventString(event));

            // EVENT_DISCONNECT and each connection-outcome event cancel the connecting-state
            // timeout, whichever state is current. The disconnecting-state timeout is not cleared
            // here; DisconnectingState.toDisconnected removes it.
            switch (event) {
                case EVENT_DISCONNECT:
                case EVENT_AUTH_SUCCEEDED:
                case EVENT_CONNECTING_DENY:
                case EVENT_CONNECTING_TIMEOUT:
                case EVENT_CONNECTING_NONEXISTENT:
                case EVENT_CONNECTED:
                case EVENT_TERMINATED:
                case EVENT_MODEM_HANGUP:
                    PPPoEManagerImpl.this.removeMessage(MSG_CONNECTING_STATE_TIMEOUT);
                    break;
                case EVENT_PPPOE_DISABLED:
                    PPPoEManagerImpl.this.removeMessage(MSG_PPPOE_DISABLED_TIMEOUT);
                    break;
                case EVENT_PPPOE_ENABLED:
                    PPPoEManagerImpl.this.removeMessage(MSG_PPPOE_ENABLED_TIMEOUT);
                    break;
            }
        }

        /**
         * Called by changeState on the state just entered, so the property always names the
         * current state.
         */
        protected void update() {
            Log.i(TAG, "[State] update");
            setStateProperty();
        }

    }

    /**
     * Starting state. It handles only connect, PPPoE-enabled and reconnect events, and logs and
     * ignores any other event.
     */
    class DisconnectedState extends State {
        DisconnectedState(int state) {
            super(state);
        }

        @Override
        public void dispatchEvent(int event) {
            Log.i(TAG, "[DisconnectedState] dispatchEvent: " + eventString(event));
            super.dispatchEvent(event);

            switch (event) {
                case EVENT_CONNECT: {
                    // When PPPoE is disabled, it first enables it, and the connect request is sent
                    // later when ConnectingState receives EVENT_PPPOE_ENABLED. Either way the
                    // state moves to Connecting with its 15 s timeout. Without Ethernet, the state
                    // stays Disconnected and a failure toast is shown.
                    if (isEthernetConnected()) {
                        if (!isEnabled()) {
                            requestEnabled();
                        } else {
                            requestConnect();
                        }
                        toConnecting();
                    } else {
                        Log.w(TAG, "[DisconnectedState] Ethernet is NOT connected.");
                        // Toast: PPPoE connect failed.
                        mNotifier.toastOpFailed();
                    }
                    break;
                }
                case EVENT_PPPOE_ENABLED: {
                    // An enabled event that arrives while disconnected starts a connect. Without
                    // Ethernet, it records REASON_NETWORK_CHANGE; the toast is shown only if the
                    // config has since been disabled again.
                    if (isEthernetConnected()) {
                        requestConnect();
                        toConnecting();
                    } else {
                        Log.w(TAG, "[DisconnectedState] Ethernet is NOT connected.");
                        if (!isEnabled()) {
                            // Toast: PPPoE connect failed.
                            mNotifier.toastOpFailed();
                        }
                        setReasonProperty(REASON_NETWORK_CHANGE);
                    }
                    break;
                }
                case EVENT_RECONNECT: {
                    // Uses REQUEST_RECONNECT rather than REQUEST_CONNECT, but otherwise follows
                    // the same path as EVENT_CONNECT with PPPoE already enabled.
                    if (isEthernetConnected()) {
                        requestReconnect();
                        toConnecting();
                    } else {
                        Log.w(TAG, "[DisconnectedState] Ethernet is NOT connected.");
                        // Toast: PPPoE connect failed.
                        mNotifier.toastOpFailed();
                    }
                    break;
                }

                default:
                    Log.w(TAG, "[DisconnectedState] dispatchEvent: NOT Processing event: "
                            + eventString(event));
                    break;
            }
        }

        /**
         * Listeners hear onConnecting before the state changes, and then the 15 s connecting-state
         * timeout is armed. DisconnectingState also calls this method through a cast, to reuse the
         * same entry sequence.
         */
        private void toConnecting() {
            Log.i(TAG, "[DisconnectedState] toConnecting");

            // Notify PPPoE connecting.
            Iterator<PPPoEListener> iter = mListener.iterator();
            while (iter.hasNext()) {
                iter.next().onConnecting();
            }

            changeState(STATE_CONNECTING);
            mNotifier.notifyConnecting();

            // Start the connecting state timeout.
            sendMessage(MSG_CONNECTING_STATE_TIMEOUT, EVENT_DELAYED);
        }
    }

    /**
     * Waits for the result of a connect. Success leads to Connected; a user or config disconnect
     * leads to Disconnecting; every failure leads to Disconnected.
     */
    class ConnectingState extends State {
        ConnectingState(int state) {
            super(state);
        }

        @Override
        public void dispatchEvent(int event) {
            Log.i(TAG, "[ConnectingState] dispatchEvent: " + eventString(event));
            super.dispatchEvent(event);

            switch (event) {
                // Second half of a connect that needed PPPoE to be enabled first. The state is
                // already Connecting, so only the request is sent.
                case EVENT_PPPOE_ENABLED: {
                    if (isEthernetConnected()) {
                        requestConnect();
                    } else {
                        Log.w(TAG, "[ConnectingState] Ethernet is NOT connected.");
                        // Toast: PPPoE connect failed.
                        mNotifier.toastOpFailed();
                    }
                    break;
                }
                case EVENT_DISCONNECT:
                    requestDisconnect();
                    toDisconnecting();
                    break;
                // Shows a toast and may schedule a reconnect, but leaves the state as Connecting.
                // The connecting-state timeout, if it has not been cancelled, will later move it
                // to Disconnected.
                case EVENT_PPPOE_ENABLED_TIMEOUT: {
                    // Toast: PPPoE connect failed.
                    mNotifier.toastOpFailed();
                    if (isEthernetConnected() && isAutoReconnect()) {
                        reconnect(RECONNECT_DELAYED);
                    } else {
                        Log.d(TAG, "Can NOT reconnect.");
                    }
                    break;
                }
                case EVENT_PPPOE_DISABLED:
                    requestDisconnect();
                    toDisconnecting();
                    break;
                case EVENT_CONNECTED: {
                    toConnected();
                    break;
                }
                // A NONEXISTENT result ends in Disconnected without scheduling an auto reconnect.
                // Every failure in the cases below passes true, so auto reconnect may follow.
                case EVENT_CONNECTING_NONEXISTENT:
                    toDisconnected(event, false);
                    break;
                case EVENT_CONNECTING_DENY:
                case EVENT_CONNECTING_TIMEOUT:
                case EVENT_MODEM_HANGUP:
                case EVENT_TERMINATED:
                case EVENT_CONNECTING_STATE_TIMEOUT:
                    toDisconnected(event, true);
                    break;
                default:
                    Log.w(TAG, "[ConnectingState] dispatchEvent: NOT Processing event: "
                            + eventString(event));
                    break;
            }
        }

        /**
         * Cancels any pending reconnect and notifies listeners. It sets the PPPoE DNS before
         * changeState, so the broadcast for Connected goes out after DNS is configured.
         */
        private void toConnected() {
            Log.i(TAG, "[ConnectingState] toConnected: Connecting --> Connected");
            stopReconnect();

            // Notify PPPoE connected.
            Iterator<PPPoEListener> iter = mListener.iterator();
            while (iter.hasNext()) {
                iter.next().onConnected();
            }
            mDnsManager.setPPPoEDns();
            changeState(STATE_CONNECTED);
            mNotifier.notifyConnected();
        }

        /**
         * Arms the 15 s disconnecting-state timeout, so DisconnectingState is left even if no
         * terminated event arrives.
         */
        private void toDisconnecting() {
            Log.i(TAG, "[ConnectingState] toDisconnecting: Connecting --> Disconnecting");
            stopReconnect();

            // Notify PPPoE disconnecting.
            Iterator<PPPoEListener> iter = mListener.iterator();
            while (iter.hasNext()) {
                iter.next().onDisconnecting();
            }
            changeState(STATE_DISCONNECTING);
            mNotifier.notifyDisconnecting();

            // Start the disconnecting state timeout.
            sendMessage(MSG_DISCONNECTING_STATE_TIMEOUT, EVENT_DELAYED);
        }

        /**
         * Unlike the other two toDisconnected methods, it does not clear PPPoE DNS. Within this
         * class, that DNS is set only by toConnected. A reconnect is scheduled only if the caller
         * passes isReconnect and the auto-reconnect setting is on.
         */
        private void toDisconnected(int reason, boolean isReconnect) {
            Log.i(TAG, "[ConnectingState] toDisconnected: " + eventString(reason));
            stopReconnect();

            // Notify PPPoE disconnected.
            Iterator<PPPoEListener> iter = mListener.iterator();
            while (iter.hasNext()) {
                iter.next().onDisconnected(reason);
            }
            changeState(STATE_DISCONNECTED);
            // Toast
            mNotifier.toastReason(reason);
            mNotifier.disconnect();
            mNotifier.notifyDisconnected();

            if (isReconnect && isAutoReconnect()) {
                reconnect(RECONNECT_DELAYED);
            }
        }
    }

    /**
     * Connected state. It handles a user or config disconnect and a link that drops; any other
     * event is logged and ignored.
     */
    class ConnectedState extends State {
        ConnectedState(int state) {
            super(state);
        }

        @Override
        public void dispatchEvent(int event) {
            Log.i(TAG, "[ConnectedState] dispatchEvent: " + eventString(event));
            super.dispatchEvent(event);

            switch (event) {
                case EVENT_DISCONNECT:
                    requestDisconnect();
                    toDisconnecting();
                    break;
                case EVENT_PPPOE_DISABLED:
                    requestDisconnect();
                    toDisconnecting();
                    break;
                // When the link is lost, it still sends a disconnect request, but goes straight to
                // Disconnected without passing through Disconnecting.
                case EVENT_TERMINATED:
                case EVENT_MODEM_HANGUP:
                    requestDisconnect();
                    toDisconnected(event);
                    break;
                default:
                    Log.w(TAG, "[ConnectedState] dispatchEvent: NOT Processing event: "
                            + eventString(event));
                    break;
            }
        }

        private void toDisconnecting() {
            Log.i(TAG, "[ConnectedState] toDisconnecting");

            // Notify PPPoE disconnecting.
            Iterator<PPPoEListener> iter = mListener.iterator();
            while (iter.hasNext()) {
                iter.next().onDisconnecting();
            }
            changeState(STATE_DISCONNECTING);
            mNotifier.notifyDisconnecting();

            // Start the disconnecting state timeout.
            sendMessage(MSG_DISCONNECTING_STATE_TIMEOUT, EVENT_DELAYED);
        }

        /**
         * Clears PPPoE DNS. If auto reconnect is on, it schedules a reconnect whatever the reason
         * for the drop.
         */
        private void toDisconnected(int reason) {
            Log.i(TAG, "[ConnectedState] toDisconnected: " + eventString(reason));

            // Notify PPPoE disconnected.
            Iterator<PPPoEListener> iter = mListener.iterator();
            while (iter.hasNext()) {
                iter.next().onDisconnected(reason);
            }
            changeState(STATE_DISCONNECTED);
            mDnsManager.clearPPPoEDns();
            mNotifier.disconnect();
            mNotifier.notifyDisconnected();

            if (isAutoReconnect()) {
                reconnect(RECONNECT_DELAYED);
            }
        }
    }

    /**
     * Waits for the link to go down after a disconnect request. It finishes on a terminated or
     * hangup event, or on its own 15 s timeout.
     */
    class DisconnectingState extends State {
        DisconnectingState(int state) {
            super(state);
        }

        @Override
        public void dispatchEvent(int event) {
            Log.i(TAG, "[DisconnectingState] dispatchEvent: " + eventString(event));
            super.dispatchEvent(event);

            switch (event) {
                // Ends the disconnect, then moves to Connecting with its timeout, as a connect from
                // DisconnectedState does.
                case EVENT_CONNECT:
                    toDisconnected(event);
                    if (isEthernetConnected()) {
                        requestConnect();
                        ((DisconnectedState) DISCONNECTED).toConnecting();
                    } else {
                        Log.w(TAG, "[DisconnectingState] Ethernet is NOT connected.");
                        // Toast: PPPoE connect failed.
                        mNotifier.toastOpFailed();
                    }
                    break;
                // The timeout forces Disconnected even when no termination event has arrived.
                case EVENT_DISCONNECTING_STATE_TIMEOUT:
                case EVENT_TERMINATED:
                case EVENT_MODEM_HANGUP:
                    toDisconnected(event);
                    break;
                default:
                    Log.w(TAG, "[DisconnectingState] dispatchEvent: NOT Processing event: "
                            + eventString(event));
                    break;
            }
        }

        /**
         * Removes the disconnecting timeout itself, because the base dispatchEvent does not. It
         * never schedules an auto reconnect, so a user disconnect stays down.
         */
        private void toDisconnected(int reason) {
            Log.i(TAG, "[DisconnectingState] toDisconnected: " + eventString(reason));
            removeMessage(MSG_DISCONNECTING_STATE_TIMEOUT);

            // Notify PPPoE disconnected.
            Iterator<PPPoEListener> iter = mListener.iterator();
            while (iter.hasNext()) {
                iter.next().onDisconnected(reason);
            }
            changeState(STATE_DISCONNECTED);
            mDnsManager.clearPPPoEDns();
            mNotifier.disconnect();
            mNotifier.notifyDisconnected();
        }
    }

    /**
     * Pairs an event code with its name, so that log lines can show both.
     */
    static class PPPoEEvent {
        public int mEvent;
        public String mKey;

        PPPoEEvent(int event, String key) {
            mEvent = event;
            mKey = key;
        }

        @Override
        public String toString() {
            return String.format("Event: %d, Key: %s", mEvent, mKey);
        }
    }
}
