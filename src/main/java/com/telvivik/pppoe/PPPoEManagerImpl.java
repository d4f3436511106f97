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

class PPPoEManagerImpl extends PPPoEManager {

    public static final String TAG = "PPPoEManagerImpl";
    public static final boolean DBG = true;

    /**
     * 15 s is shared by the enabled, disabled, connecting and disconnecting timeouts. Retries
     * after a failed or dropped link use a separate 10 s first delay, then RECONNECT_INTERVAL
     * between repeats.
     */
    private static final long EVENT_DELAYED = 15 * 1000;
    private static final long RECONNECT_INTERVAL = 30 * 1000;

    public static final int MSG_PPPOE_EVENT = 1;
    public static final int MSG_PPPOE_ENABLED_TIMEOUT = 2;
    public static final int MSG_PPPOE_DISABLED_TIMEOUT = 3;
    public static final int MSG_CONNECTING_STATE_TIMEOUT = 4;
    public static final int MSG_DISCONNECTING_STATE_TIMEOUT = 5;
    public static final int MSG_REQUEST_RECONNECT = 6;

    /**
     * Values of the PARAM1 extra in the REQUEST_PPPOE broadcast, not event codes.
     */
    private static final int REQUEST_DISCONNECT = 0;
    private static final int REQUEST_CONNECT = 1;
    private static final int REQUEST_RECONNECT = 2;

    private Handler mHandler = new Handler();

    private State DISCONNECTED = new DisconnectedState(0);
    private State CONNECTING = new ConnectingState(1);
    private State CONNECTED = new ConnectedState(2);
    private State DISCONNECTING = new DisconnectingState(3);
    private State mPPPoEState = DISCONNECTED;

    private PPPoENotifier mNotifier;
    private EventHandler mEventHandler;

    private DnsManager mDnsManager;

    /**
     * Event codes used throughout: 0 for an unknown name, 1 to 3 for connect, disconnect and
     * reconnect requests, 10 and 11 for config enabled and disabled, 12 to 15 for the timeouts,
     * and 20 to 26 for the names below.
     */
    private static HashMap<String, PPPoEEvent> mEventMap = new HashMap<String, PPPoEEvent>();
    static {
        // Maps PPPoE event names to event codes.
        mEventMap.put("enabled", new PPPoEEvent(10, "enabled"));
        mEventMap.put("disabled", new PPPoEEvent(11, "disabled"));
        mEventMap.put("authsucceeded", new PPPoEEvent(20, "authsucceeded"));
        mEventMap.put("deny", new PPPoEEvent(21, "deny"));
        mEventMap.put("timeout", new PPPoEEvent(22, "timeout"));
        mEventMap.put("nonexistent", new PPPoEEvent(23, "nonexistent"));
        mEventMap.put("connected", new PPPoEEvent(24, "connected"));
        mEventMap.put("terminated", new PPPoEEvent(25, "terminated"));
        mEventMap.put("modemhangup", new PPPoEEvent(26, "modemhangup"));
    }

    PPPoEManagerImpl(Context context) {
        super(context);
        // Restore state from the PPPoE state property.
        int state = mPPPoEState.getStateProperty();
        setState(state);

        mDnsManager = DnsManager.getInstance(mContext);

        mNotifier = new PPPoENotifier(mContext);
        Looper base = Looper.getMainLooper();
        // All events and timeouts are handled one at a time on the main thread, so state changes
        // never interleave.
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
        // Only a stored value of 1 counts as enabled; any other value reads as off.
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
     * Posted to the main looper; the state has not changed yet when this returns.
     */
    @Override
    public void connect() {
        Log.d(TAG, "connect");
        // Event: request connect.
        dispatchEventASync(1);
    }

    @Override
    public void disconnect() {
        Log.d(TAG, "disconnect");
        // Event: request disconnect.
        dispatchEventASync(2);
    }

    @Override
    public void reconnect(long delay) {
        Log.d(TAG, "Reconnect: delay=" + delay);
        // Ignored when PPPoE is disabled in config. A later delay replaces any pending retry.
        if (isEnabled()) {
            sendMessage(MSG_REQUEST_RECONNECT, delay);
        }
    }

    @Override
    public void stopReconnect() {
        Log.d(TAG, "stopReconnect");
        // Only cancels a pending retry; a connect request already sent is not withdrawn.
        removeMessage(MSG_REQUEST_RECONNECT);
    }

    @Override
    public void saveConfig() {
        ConfigManager.getInstance().saveConfig(true);
    }

    /**
     * Returns before the event is handled. The state shown in this log is the one before this
     * event takes effect.
     */
    @Override
    public void notifyPPPoEEvent(String event) {
        Log.d(TAG, "notifyPPPoEEvent: event=" + event);

        int ev = convertPPPoEEvent(event);
        Log.d(TAG, "notifyPPPoEEvent: PPPoEState=" + mPPPoEState.toString());
        dispatchEventASync(ev);
    }

    @Override
    public String getPPPoEAddress() {
        // Returns the first non-loopback IPv4 address on ppp0. Returns an empty string if the
        // interface is absent, has no IPv4 address, or the lookup throws.
        try {
            NetworkInterface netIf = NetworkInterface.getByName("ppp0");
            if (netIf == null) {
                return "";
            }

            for (Enumeration<InetAddress> enumIpAddr = netIf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (inetAddress.isLoopbackAddress()) {
                    continue;
                }

                if (inetAddress instanceof Inet4Address) {
                    String ipv4 = inetAddress.getHostAddress().toString();
                    return ipv4;
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return "";
    }

    @Override
    public boolean isActive() {
        // Enabled in config and in any state other than Disconnected, including Connecting and
        // Disconnecting.
        return isEnabled() && getState() != 0;
    }

    @Override
    public boolean isEthernetConnected() {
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

    /**
     * Enable DHCP is left as it is. The 'disabled' event is expected within 15 s, or event 13 is
     * dispatched.
     */
    private void requestDisabled() {
        Log.d(TAG, "requestDisabled");

        // Set PPPoE config, and save config.
        ConfigManager.getInstance().setConfig("EUI CONFIG MODULE", "Net Config", "Enable PPPoE",
                0);
        ConfigManager.getInstance().saveConfig(true);
        // Time out if the disabled event does not arrive.
        sendMessage(MSG_PPPOE_DISABLED_TIMEOUT, EVENT_DELAYED);
    }

    /**
     * Fire-and-forget broadcast to all users. The result comes back only as named events through
     * notifyPPPoEEvent.
     */
    private void requestConnect() {
        Log.d(TAG, "requestConnect");
        Intent requestIntent = new Intent("com.telvivik.pppoe.intent.action.REQUEST_PPPOE");
        requestIntent.putExtra("PARAM1", REQUEST_CONNECT);
        mContext.sendBroadcastAsUser(requestIntent, UserHandle.ALL);
    }

    private void requestDisconnect() {
        Log.d(TAG, "requestDisconnect");
        Intent requestIntent = new Intent("com.telvivik.pppoe.intent.action.REQUEST_PPPOE");
        requestIntent.putExtra("PARAM1", REQUEST_DISCONNECT);
        mContext.sendBroadcastAsUser(requestIntent, UserHandle.ALL);
    }

    private void requestReconnect() {
        Log.d(TAG, "requestReconnect");
        Intent requestIntent = new Intent("com.telvivik.pppoe.intent.action.REQUEST_PPPOE");
        requestIntent.putExtra("PARAM1", REQUEST_RECONNECT);
        mContext.sendBroadcastAsUser(requestIntent, UserHandle.ALL);
    }

    private void dispatchEventSync(int event) {
        mPPPoEState.dispatchEvent(event);
    }

    private void dispatchEventASync(int event) {
        dispatchEventASyncDelay(event, 0L);
    }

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

    private void sendMessage(int what, long delay) {
        if (mEventHandler != null) {
            if (DBG)
                Log.d(TAG, "sendMessage: " + messageString(what) + " delay = " + delay);
            // Removing first keeps at most one pending message of each kind, so re-arming a
            // timeout restarts its full delay rather than adding a second one.
            mEventHandler.removeMessages(what);
            mEventHandler.sendEmptyMessageDelayed(what, delay);
        } else {
            Log.e(TAG, "sendMessage: mEventHandler is null.");
        }
    }

    private void removeMessage(int what) {
        if (mEventHandler != null && mEventHandler.hasMessages(what)) {
            Log.d(TAG, "removeMessage: " + messageString(what));
            mEventHandler.removeMessages(what);
        }
    }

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
        // An unmapped name yields 0. No state handles 0, so the event is only logged.
        int mEvent = 0;
        PPPoEEvent event = mEventMap.get(key);
        if (event != null) {
            Log.d(TAG, "convertPPPoEEvent: " + event.toString());
            mEvent = event.mEvent;
        }
        return mEvent;
    }

    /**
     * Any value outside 0 to 3 falls back to DISCONNECTED. This does not write the property or
     * notify anyone; changeState does both.
     */
    public synchronized void setState(int state) {
        State newState = DISCONNECTED;
        switch (state) {
            case 0:
                newState = DISCONNECTED;
                break;
            case 1:
                newState = CONNECTING;
                break;
            case 2:
                newState = CONNECTED;
                break;
            case 3:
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
     * setState must come first so that update() writes the property of the new state. Receivers of
     * the broadcast can then read the new state from getState() or the property.
     */
    public void changeState(int state) {
        Log.d(TAG, "changeState: state=" + stateString(state));
        setState(state);
        mPPPoEState.update();

        // Send broadcast: PPPoE state changed.
        Intent intent = new Intent("com.telvivik.pppoe.EVENT.STATE_CHANGED");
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
                        dispatchEvent(12);
                    }
                    break;
                }
                case MSG_PPPOE_DISABLED_TIMEOUT: {
                    synchronized (mEventHandler) {
                        // Event: disabled timeout.
                        dispatchEvent(13);
                    }
                    break;
                }
                case MSG_CONNECTING_STATE_TIMEOUT: {
                    synchronized (mEventHandler) {
                        // Event: connecting state timeout.
                        dispatchEvent(14);
                    }
                    break;
                }
                case MSG_DISCONNECTING_STATE_TIMEOUT: {
                    synchronized (mEventHandler) {
                        // Event: disconnecting state timeout.
                        dispatchEvent(15);
                    }
                    break;
                }
                // Handled in any state. The retry is rescheduled afterwards whether or not the
                // current state acted on the request.
                case MSG_REQUEST_RECONNECT: {
                    synchronized (mEventHandler) {
                        // Event: request reconnect.
                        dispatchEvent(3);
                    }
                    // Re-arms itself every 30 s for as long as PPPoE stays enabled in config. Only
                    // stopReconnect() ends the loop; it is called when Connecting reaches any
                    // outcome. Only DisconnectedState acts on event 3; the other states log it and
                    // wait for the next retry.
                    reconnect(RECONNECT_INTERVAL);
                    break;
                }
            }
        }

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

        /**
         * Writes the name of this state's code. The constructor reads it back through
         * getStateProperty to restore the state.
         */
        protected void setStateProperty() {
            String state = PROP_DISCONNECTED;
            switch (mState) {
                case 0:
                    state = PROP_DISCONNECTED;
                    break;
                case 1:
                    state = PROP_CONNECTING;
                    break;
                case 2:
                    state = PROP_CONNECTED;
                    break;
                case 3:
                    state = PROP_DISCONNECTING;
                    break;
            }
            Log.i(TAG, "setStateProperty: net.pppoe.state=" + state);
            SystemProperties.set(PROP_STATE_KEY, state);
        }

        public int getStateProperty() {
            int state = 0;
            // A missing property reads as disconnected, and an unrecognised value also maps to 0.
            String prop = SystemProperties.get(PROP_STATE_KEY, PROP_DISCONNECTED);
            if (prop.equals(PROP_DISCONNECTED)) {
                state = 0;
            } else if (prop.equals(PROP_CONNECTING)) {
                state = 1;
            } else if (prop.equals(PROP_CONNECTED)) {
                state = 2;
            } else if (prop.equals(PROP_DISCONNECTING)) {
                state = 3;
            }
            return state;
        }

        @Override
        public String toString() {
            String value = "Unknown";
            switch (mState) {
                case 0:
                    value = "Disconnected";
                    break;
                case 1:
                    value = "Connecting";
                    break;
                case 2:
                    value = "Connected";
                    break;
                case 3:
                    value = "Disconnecting";
                    break;
            }
            return value;
        }

        /**
         * Each subclass calls this before its own switch, so an answering event cancels its timer
         * before the transition runs. Every connect outcome, and a disconnect request, cancels the
         * connecting timeout. 'enabled' and 'disabled' cancel their config timeouts. The
         * disconnecting timeout is not cancelled here; DisconnectingState.toDisconnected removes
         * it.
         */
        protected void dispatchEvent(int event) {
            Log.i(TAG, "[State] dispatchEvent: " + eventString(event));

            switch (event) {
                case 2:  // request disconnect
                case 20: // authsucceeded
                case 21: // deny
                case 22: // timeout
                case 23: // nonexistent
                case 24: // connected
                case 25: // terminated
                case 26: // modemhangup
                    PPPoEManagerImpl.this.removeMessage(MSG_CONNECTING_STATE_TIMEOUT);
                    break;
                case 11: // disabled
                    PPPoEManagerImpl.this.removeMessage(MSG_PPPOE_DISABLED_TIMEOUT);
                    break;
                case 10: // enabled
                    PPPoEManagerImpl.this.removeMessage(MSG_PPPOE_ENABLED_TIMEOUT);
                    break;
            }
        }

        protected void update() {
            Log.i(TAG, "[State] update");
            setStateProperty();
        }

    }

    class DisconnectedState extends State {
        DisconnectedState(int state) {
            super(state);
        }

        @Override
        public void dispatchEvent(int event) {
            Log.i(TAG, "[DisconnectedState] dispatchEvent: " + eventString(event));
            super.dispatchEvent(event);

            switch (event) {
                // When PPPoE is off in config, this only writes the config and waits for the
                // 'enabled' event (10), which sends the connect. Either way the state moves to
                // Connecting at once, so the 15 s enabled timeout and the 15 s connecting timeout
                // run together.
                case 1: { // request connect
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
                case 10: { // enabled
                    if (isEthernetConnected()) {
                        requestConnect();
                        toConnecting();
                    } else {
                        Log.w(TAG, "[DisconnectedState] Ethernet is NOT connected.");
                        // The failure toast is shown only when PPPoE is off in config at this
                        // point.
                        if (!isEnabled()) {
                            // Toast: PPPoE connect failed.
                            mNotifier.toastOpFailed();
                        }
                        setReasonProperty(5);
                    }
                    break;
                }
                case 3: { // request reconnect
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

        private void toConnecting() {
            Log.i(TAG, "[DisconnectedState] toConnecting");

            // Notify PPPoE connecting.
            Iterator<PPPoEListener> iter = mListener.iterator();
            while (iter.hasNext()) {
                iter.next().onConnecting();
            }

            changeState(1);
            mNotifier.notifyConnecting();

            // Start the connecting state timeout.
            sendMessage(MSG_CONNECTING_STATE_TIMEOUT, EVENT_DELAYED);
        }
    }

    class ConnectingState extends State {
        ConnectingState(int state) {
            super(state);
        }

        @Override
        public void dispatchEvent(int event) {
            Log.i(TAG, "[ConnectingState] dispatchEvent: " + eventString(event));
            super.dispatchEvent(event);

            switch (event) {
                // The connecting timeout armed on entry keeps running. 'enabled' only cancels the
                // enabled timeout, so the connect sent here has what remains of the original 15 s.
                case 10: { // enabled
                    if (isEthernetConnected()) {
                        requestConnect();
                    } else {
                        Log.w(TAG, "[ConnectingState] Ethernet is NOT connected.");
                        // Toast: PPPoE connect failed.
                        mNotifier.toastOpFailed();
                    }
                    break;
                }
                case 2: // request disconnect
                    requestDisconnect();
                    toDisconnecting();
                    break;
                // An enabled timeout does not leave Connecting. The connecting timeout (14) still
                // decides the outcome, and that path calls stopReconnect(), which drops this
                // pending retry.
                case 12: { // enabled timeout
                    // Toast: PPPoE connect failed.
                    mNotifier.toastOpFailed();
                    if (isEthernetConnected() && isAutoReconnect()) {
                        reconnect(10 * 1000);
                    } else {
                        Log.d(TAG, "Can NOT reconnect.");
                    }
                    break;
                }
                case 11: // disabled
                    requestDisconnect();
                    toDisconnecting();
                    break;
                case 24: { // connected
                    toConnected();
                    break;
                }
                // 'nonexistent' ends the attempt without auto-reconnect. The cases below retry
                // after 10 s when auto-reconnect is on.
                case 23: // nonexistent
                    toDisconnected(event, false);
                    break;
                case 21: // deny
                case 22: // timeout
                case 26: // modemhangup
                case 25: // terminated
                case 14: // connecting state timeout
                    toDisconnected(event, true);
                    break;
                default:
                    Log.w(TAG, "[ConnectingState] dispatchEvent: NOT Processing event: "
                            + eventString(event));
                    break;
            }
        }

        private void toConnected() {
            Log.i(TAG, "[ConnectingState] toConnected: Connecting --> Connected");
            stopReconnect();

            // Notify PPPoE connected.
            Iterator<PPPoEListener> iter = mListener.iterator();
            while (iter.hasNext()) {
                iter.next().onConnected();
            }
            mDnsManager.setPPPoEDns();
            changeState(2);
            mNotifier.notifyConnected();
        }

        private void toDisconnecting() {
            Log.i(TAG, "[ConnectingState] toDisconnecting: Connecting --> Disconnecting");
            stopReconnect();

            // Notify PPPoE disconnecting.
            Iterator<PPPoEListener> iter = mListener.iterator();
            while (iter.hasNext()) {
                iter.next().onDisconnecting();
            }
            changeState(3);
            mNotifier.notifyDisconnecting();

            // Start the disconnecting state timeout.
            sendMessage(MSG_DISCONNECTING_STATE_TIMEOUT, EVENT_DELAYED);
        }

        private void toDisconnected(int reason, boolean isReconnect) {
            Log.i(TAG, "[ConnectingState] toDisconnected: " + eventString(reason));
            stopReconnect();

            // Notify PPPoE disconnected.
            Iterator<PPPoEListener> iter = mListener.iterator();
            while (iter.hasNext()) {
                iter.next().onDisconnected(reason);
            }
            changeState(0);
            // Toast
            mNotifier.toastReason(reason);
            // No DNS clear here: PPPoE DNS is only set on reaching Connected.
            mNotifier.disconnect();
            mNotifier.notifyDisconnected();

            if (isReconnect && isAutoReconnect()) {
                reconnect(10 * 1000);
            }
        }
    }

    class ConnectedState extends State {
        ConnectedState(int state) {
            super(state);
        }

        @Override
        public void dispatchEvent(int event) {
            Log.i(TAG, "[ConnectedState] dispatchEvent: " + eventString(event));
            super.dispatchEvent(event);

            switch (event) {
                case 2: // request disconnect
                    requestDisconnect();
                    toDisconnecting();
                    break;
                case 11: // disabled
                    requestDisconnect();
                    toDisconnecting();
                    break;
                // Goes straight to Disconnected with no disconnecting timeout. The disconnect
                // request is still sent so the daemon side is torn down too.
                case 25: // terminated
                case 26: // modemhangup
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
            changeState(3);
            mNotifier.notifyDisconnecting();

            // Start the disconnecting state timeout.
            sendMessage(MSG_DISCONNECTING_STATE_TIMEOUT, EVENT_DELAYED);
        }

        private void toDisconnected(int reason) {
            Log.i(TAG, "[ConnectedState] toDisconnected: " + eventString(reason));

            // Notify PPPoE disconnected.
            Iterator<PPPoEListener> iter = mListener.iterator();
            while (iter.hasNext()) {
                iter.next().onDisconnected(reason);
            }
            changeState(0);
            mDnsManager.clearPPPoEDns();
            mNotifier.disconnect();
            mNotifier.notifyDisconnected();

            // Always retries after 10 s when auto-reconnect is on. reconnect() replaces any
            // pending retry rather than adding one.
            if (isAutoReconnect()) {
                reconnect(10 * 1000);
            }
        }
    }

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
                case 1: // request connect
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
                case 15: // disconnecting state timeout
                case 25: // terminated
                case 26: // modemhangup
                    toDisconnected(event);
                    break;
                default:
                    Log.w(TAG, "[DisconnectingState] dispatchEvent: NOT Processing event: "
                            + eventString(event));
                    break;
            }
        }

        private void toDisconnected(int reason) {
            Log.i(TAG, "[DisconnectingState] toDisconnected: " + eventString(reason));
            // The base dispatchEvent does not cancel this timeout, so every exit from
            // Disconnecting must remove it here.
            removeMessage(MSG_DISCONNECTING_STATE_TIMEOUT);

            // Notify PPPoE disconnected.
            Iterator<PPPoEListener> iter = mListener.iterator();
            while (iter.hasNext()) {
                iter.next().onDisconnected(reason);
            }
            changeState(0);
            mDnsManager.clearPPPoEDns();
            mNotifier.disconnect();
            mNotifier.notifyDisconnected();
        }
    }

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
