/*
 * Hosts one dialog at a time that mirrors the PPPoE manager's state. It registers with the manager
 * on create and unregisters on destroy. On create, and when told the service bound, it picks a
 * dialog from the current state, and state callbacks switch dialogs as the connection moves.
 * Disconnect reasons decide between showing the login dialog, staying put, and finishing.
 */
package com.telvivik.pppoe;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;

public class PPPoEActivity extends Activity implements PPPoEApplication.OnASBindedListener, PPPoEListener {
	private static final String TAG = "PPPoEActivity";
	private static final boolean DBG = true;
	private PPPoEManager mManager;

	private DialogFragment mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DBG) Log.d(TAG, "onCreate");
		
		mManager = PPPoEManager.getInstance(this);
		mManager.addListener(this);
		
		showPPPoEDialog();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// intentionally saves no state
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addListener in onCreate so the manager stops calling into this activity once
		// it is destroyed.
		mManager.removeListener(this);
	}
	
	@Override
	public void onBinded() {
		showPPPoEDialog();
		PPPoEApplication application = (PPPoEApplication) getApplicationContext();
		// One-shot: the activity drops itself so later bind notices do not reshow the dialog.
		application.removeListener(this);
	}

	@Override
	public void onConnecting() {
		if (DBG)
			Log.d(TAG, "onConnecting");
		showConnectingDialog();
	}

	@Override
	public void onConnected() {
		if (DBG)
			Log.d(TAG, "onConnected");
		showConnectedDialog();
	}

	@Override
	public void onDisconnecting() {
		if (DBG)
			Log.d(TAG, "onDisconnecting");
		showDisconnectingDialog();
	}

	@Override
	public void onDisconnected(int reason) {
		if (DBG)
			Log.d(TAG, "onDisconnected: reason=" + mManager.eventString(reason));
		// Deny and timeout return to login only when auto-reconnect is off; nonexistent always
		// does. Modem hangup keeps the dialog; terminated and any other code finish the activity.
		switch (reason) {
		case PPPoEManager.EVENT_CONNECTING_DENY:
			if (!mManager.isAutoReconnect()) {
				showLoginDialog();
			}
			break;
		case PPPoEManager.EVENT_CONNECTING_TIMEOUT:
			if (!mManager.isAutoReconnect()) {
				showLoginDialog();
			}
			break;
		case PPPoEManager.EVENT_CONNECTING_NONEXISTENT:
			showLoginDialog();
			break;
		case PPPoEManager.EVENT_TERMINATED:
			finish();
			break;
		case PPPoEManager.EVENT_MODEM_HANGUP:
			break;
		default:
			finish();
			break;
		}

	}

	private void showPPPoEDialog() {
		int state = mManager.getState();
		
		if (DBG) Log.d(TAG, "showPPPoEDialog: state=" + mManager.stateString(state));
		
		if (state == PPPoEManager.STATE_CONNECTING) {
			showConnectingDialog();
		} else if (state == PPPoEManager.STATE_CONNECTED) {
			showConnectedDialog();
		} else if (state == PPPoEManager.STATE_DISCONNECTING) {
			showDisconnectingDialog();
		} else {
			// Any other state, such as disconnected or an unknown value, falls back to the login
			// dialog.
			showLoginDialog();
		}

	}

	public void showLoginDialog() {
		// Each show dismisses the dialog held in mDialog first, so only one of the four is tracked
		// at a time.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = new LoginDialog();
		mDialog.show(getFragmentManager(), "login");
	}

	public void showConnectingDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = new ConnectingDialog();
		mDialog.show(getFragmentManager(), "connecting");
	}

	public void showConnectedDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = new ConnectedDialog();
		mDialog.show(getFragmentManager(), "connected");
	}

	public void showDisconnectingDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = new DisconnectingDialog();
		mDialog.show(getFragmentManager(), "disconnecting");
	}
}
