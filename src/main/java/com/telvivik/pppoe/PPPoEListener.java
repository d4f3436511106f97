/*
 * Callbacks for PPPoE connection state changes; onDisconnected carries a reason code.
 */
package com.telvivik.pppoe;

public interface PPPoEListener {
	public void onConnecting();

	public void onConnected();

	public void onDisconnecting();

	public void onDisconnected(int reason);
}
