/*
 * Acts as a small service locator. getSystemService hands out one lazily created PPPoEManager and
 * one DnsManager per application under the names "PPPoEManager" and "DnsManager", passing any
 * other name to the platform. It also keeps a list of bind listeners.
 */
package com.telvivik.pppoe;

import android.app.Application;
import android.content.ServiceConnection;

import java.util.ArrayList;
import java.util.List;

public class PPPoEApplication extends Application {
	public static final boolean DEV_MODE = false;
	private static final String TAG = "PPPoEApplication";
	private List<OnASBindedListener> mListeners = new ArrayList<PPPoEApplication.OnASBindedListener>();
	private ServiceConnection mIASSettingsServiceConnection;
	private PPPoEManager mPPPoEManager;
	private DnsManager mDnsManager;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		if (mIASSettingsServiceConnection != null)
			unbindService(mIASSettingsServiceConnection);
	}

	public interface OnASBindedListener {
		public void onBinded();
	}

	public void addBindedListener(OnASBindedListener l) {
		// The contains check keeps a listener from being registered twice.
		if (!mListeners.contains(l))
			mListeners.add(l);
	}

	public void removeListener(OnASBindedListener l) {
		mListeners.remove(l);
	}

	@Override
	public Object getSystemService(String name) {
		if ("PPPoEManager".equals(name)) {
			// Created on first request and reused after that, so every caller shares the same
			// instance.
			if (mPPPoEManager == null)
				mPPPoEManager = PPPoEManager.createPPPoEManager(this);

			return mPPPoEManager;
		} else if ("DnsManager".equals(name)) {
			if (mDnsManager == null)
				mDnsManager = DnsManager.createDnsManager();

			return mDnsManager;
		}
		return super.getSystemService(name);
	}
}
