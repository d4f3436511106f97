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
		
		PPPoEApplication application = (PPPoEApplication) getApplicationContext();
		showPPPoEDialog();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// intentionally saves no state
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters here because the listener was added in onCreate.
		mManager.removeListener(this);
	}
	
	@Override
	public void onBinded() {
		// Runs once: the activity removes itself after the first bind.
		showPPPoEDialog();
		PPPoEApplication application = (PPPoEApplication) getApplicationContext();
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
		// Codes 21 and 22 return to login only when auto-reconnect is off. Code 23 always does.
		// Code 26 keeps the current dialog. Code 25 and any unlisted code close the activity.
		switch (reason) {
		case 21:
			if (!mManager.isAutoReconnect()) {
				showLoginDialog();
			}
			break;
		case 22:
			if (!mManager.isAutoReconnect()) {
				showLoginDialog();
			}
			break;
		case 23:
			showLoginDialog();
			break;
		case 25:
			finish();
			break;
		case 26:
			break;
		default:
			finish();
			break;
		}

	}

	private void showPPPoEDialog() {
		int state = mManager.getState();
		
		if (DBG) Log.d(TAG, "showPPPoEDialog: state=" + mManager.stateString(state));
		
		// States 1 to 3 map to their progress dialogs. Any other value falls back to login.
		if (state == 1) {
			showConnectingDialog();
		} else if (state == 2) {
			showConnectedDialog();
		} else if (state == 3) {
			showDisconnectingDialog();
		} else {
			showLoginDialog();
		}

	}

	public void showLoginDialog() {
		// The previous dialog is dismissed first so only one is shown, and mDialog always holds
		// the latest.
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
