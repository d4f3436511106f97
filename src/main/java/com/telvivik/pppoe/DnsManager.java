/*
 * Abstract hook to point system DNS at the PPPoE link and back. getInstance first asks the
 * application context for its shared "DnsManager" service and builds a new DnsManagerImpl only
 * when that returns null.
 */
package com.telvivik.pppoe;

import android.content.Context;

public abstract class DnsManager {
	public static final String TAG = "DnsManager";

	protected DnsManager() {
	}

	public static DnsManager createDnsManager() {
		return new DnsManagerImpl();
	}

	public static DnsManager getInstance(Context context) {
		DnsManager manager = (DnsManager) context.getApplicationContext()
				.getSystemService("DnsManager");
		if (manager == null) {
			manager = new DnsManagerImpl();
		}
		return manager;
	}

	public abstract void setPPPoEDns();

	public abstract void clearPPPoEDns();
}
