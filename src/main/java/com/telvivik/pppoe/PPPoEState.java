/*
 * Keeps a PPPoE connection state in the Android system property net.pppoe.state, shared through
 * four singleton constants built by the private constructor. getState reads the property and
 * returns the matching constant, so callers can compare states by identity. setProperty writes an
 * instance's state string back to the property.
 */
package com.telvivik.pppoe;

import android.os.SystemProperties;

@Deprecated
public class PPPoEState {

	private static final String PROP_STATE_KEY = "net.pppoe.state";

	private static final String STATE_DISCONNECTED = "disconnected";
	private static final String STATE_CONNECTING = "connecting";
	private static final String STATE_CONNECTED = "connected";
	private static final String STATE_DISCONNECTING = "disconnecting";

	private static final int MASK_DISCONNECTED = 0;
	private static final int MASK_CONNECTING = 1;
	private static final int MASK_CONNECTED = 2;
	private static final int MASK_DISCONNECTING = 3;

	public static final PPPoEState DISCONNECTED = new PPPoEState(MASK_DISCONNECTED);
	public static final PPPoEState CONNECTING = new PPPoEState(MASK_CONNECTING);
	public static final PPPoEState CONNECTED = new PPPoEState(MASK_CONNECTED);
	public static final PPPoEState DISCONNECTING = new PPPoEState(MASK_DISCONNECTING);

	/**
	 * Overwritten by the constructor; each constant holds a value from 0 to 3.
	 */
	private int mMask = MASK_DISCONNECTED;
	
	public static PPPoEState getState() {
		
		// A missing property reads as "disconnected", and any other unmatched value such as "idle"
		// also returns DISCONNECTED.
		String s = SystemProperties.get(PROP_STATE_KEY, STATE_DISCONNECTED);
		
		if (STATE_CONNECTED.equals(s)) {
			return CONNECTED;
		} else if (STATE_CONNECTING.equals(s)) {
			return CONNECTING;
		} else if (STATE_DISCONNECTING.equals(s)) {
			return DISCONNECTING;
		}
		return DISCONNECTED;
	}

	private PPPoEState(int v) {
		mMask = v;
	}

	public void setProperty() {
		// Starting as disconnected means an unmatched mask still writes a state string that
		// getState can parse.
		String s = STATE_DISCONNECTED;

		switch (mMask) {
		case MASK_DISCONNECTED:
			s = STATE_DISCONNECTED;
			break;
		case MASK_CONNECTING:
			s = STATE_CONNECTING;
			break;
		case MASK_CONNECTED:
			s = STATE_CONNECTED;
			break;
		case MASK_DISCONNECTING:
			s = STATE_DISCONNECTING;
			break;
		default:
			break;
		}

		// Writes the lowercase string that getState reads back, so CONNECTED.setProperty()
		// followed by getState() returns CONNECTED.
		SystemProperties.set(PROP_STATE_KEY, s);
	}

	@Override
	public String toString() {
		// These capitalized display names differ from the property strings, so toString output
		// cannot be passed back through getState.
		String s = "Unknown";
		switch (mMask) {
		case MASK_CONNECTING:
			s = "Connecting";
			break;
		case MASK_CONNECTED:
			s = "Connected";
			break;
		case MASK_DISCONNECTED:
			s = "Disconnected";
			break;
		case MASK_DISCONNECTING:
			s = "Disconnecting";
			break;
		}
		return s;
	}
}
