/*
 * Swaps the system DNS properties for the PPPoE session. setPPPoEDns first copies net.dns1 through
 * net.dns3 into mEthDns, then writes the interface's pppoe DNS pair to net.dns1 and net.dns2 and
 * blanks net.dns3. clearPPPoEDns writes that copy back and drops it, so the calls are meant to run
 * set, then clear.
 */
package com.telvivik.pppoe;

import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;

class DnsManagerImpl extends DnsManager {
	private static final String TAG = "DnsManagerImpl";
	private static final long SET_DNS_DELAYED = 2000; // 2s
	private static final boolean DBG = true;
	private Handler mHandler = new Handler();
	private DnsArgs mEthDns = null;

	class DnsArgs {
		String dns1 = null;
		String dns2 = null;
		String dns3 = null;

		DnsArgs() {
			super();
		}

		DnsArgs(String dns1, String dns2, String dns3) {
			super();
			this.dns1 = dns1;
			this.dns2 = dns2;
			this.dns3 = dns3;
		}

		@Override
		public String toString() {
			return String.format("DnsArgs: DNS1: %s, DNS2: %s, DNS3: %s", dns1, dns2, dns3);
		}
	}

	@Override
	public void setPPPoEDns() {
		if (DBG)
			Log.d(TAG, "setPPPoEDns");

		setPPPoEDnsImpl();
	}

	private void setPPPoEDnsImpl() {
		if (DBG)
			Log.d(TAG, "setPPPoEDnsImpl");

		String pppoeDns1, pppoeDns2, inf;
		DnsArgs args = new DnsArgs();

		backupDns();

		// The interface name keys the lookup; for "ppp0" the keys become "pppoe.ppp0.dns1" and
		// "pppoe.ppp0.dns2".
		inf = SystemProperties.get("pppoe.interface");

		pppoeDns1 = SystemProperties.get(String.format("pppoe.%s.dns1", inf));
		if (args.dns1 == null)
			args.dns1 = pppoeDns1;

		pppoeDns2 = SystemProperties.get(String.format("pppoe.%s.dns2", inf));
		if (args.dns2 == null)
			args.dns2 = pppoeDns2;

		args.dns3 = "";

		setDnsProperties(args);
	}

	@Override
	public void clearPPPoEDns() {
		if (DBG)
			Log.d(TAG, "clearPPPoEDns");

		// With no backup, as after a second clear or a clear with no earlier set, net.dns is left
		// as it is.
		if (mEthDns != null) {
			setDnsProperties(mEthDns);
			mEthDns = null;
		}
	}

	private void setDnsProperties(DnsArgs args) {
		if (DBG)
			Log.d(TAG, "setDnsProperties");

		SystemProperties.set("net.dns1", args.dns1);
		SystemProperties.set("net.dns2", args.dns2);
		SystemProperties.set("net.dns3", args.dns3);

		if (DBG)
			Log.d(TAG, "setDnsProperties: " + args.toString());
	}

	private void backupDns() {
		if (DBG)
			Log.d(TAG, "backupDns");

		// One DnsArgs is reused, and each call refreshes it from the current net.dns values.
		if (mEthDns == null)
			mEthDns = new DnsArgs();

		if (mEthDns != null) {
			mEthDns.dns1 = SystemProperties.get("net.dns1");
			mEthDns.dns2 = SystemProperties.get("net.dns2");
			mEthDns.dns3 = SystemProperties.get("net.dns3");

			if (DBG)
				Log.d(TAG, "backupDns: " + mEthDns.toString());
		}
	}
}
