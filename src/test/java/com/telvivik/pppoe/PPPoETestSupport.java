/*
 * Static helpers shared by the test classes. They reach the application and the PPPoEManager
 * instance, seed the config values, set the ethernet link state, send broadcasts, read back the
 * request broadcasts and advance the Robolectric main looper. Sending is tied to idling, so a
 * broadcast's receiver has already run when send returns.
 */
package com.telvivik.pppoe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telvivik.config.ConfigManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the device around the app: its config service, its ethernet link and its PPPoE daemon. */
final class PPPoETestSupport {
	private PPPoETestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static PPPoEManager manager() {
		return PPPoEManager.getInstance(app());
	}

	/**
	 * Writes the three flags as ints (1 on, 0 off) and always clears the stored username and
	 * password, so each caller starts with no credentials.
	 */
	static void config(int enabled, int bootConnect, int autoReconnect) {
		ConfigManager config = ConfigManager.getInstance();
		config.setConfig("EUI CONFIG MODULE", "Net Config", "Enable PPPoE", enabled);
		config.setConfig("EUI CONFIG MODULE", "Net Config", "PPPoE Auto Connect", bootConnect);
		config.setConfig("EUI CONFIG MODULE", "Net Config", "PPPoE Auto Recnct", autoReconnect);
		config.setConfig("EUI CONFIG MODULE", "Net Config", "PPPoE User", "");
		config.setConfig("EUI CONFIG MODULE", "Net Config", "PPPoE Password", "");
	}

	/**
	 * Sets the ethernet NetworkInfo that the ConnectivityManager shadow reports. It returns that
	 * object so callers can also put it in a connectivity broadcast; only the two state fields
	 * depend on up.
	 */
	static NetworkInfo ethernet(boolean up) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, info);
		return info;
	}

	/** Sends the daemon's state event to the app and lets the main looper handle it. */
	static void daemonEvent(String event) {
		send(new Intent("com.broadcom.bavs.intent.action.EVT_PPPOE_STATE")
				.putExtra(PPPoEManager.EXTRA_PARAM1, event));
	}

	static void send(Intent intent) {
		app().sendBroadcast(intent);
		idle();
	}

	/** PARAM1 of each REQUEST_PPPOE broadcast so far: 0 disconnect, 1 connect, 2 reconnect. */
	static List<Integer> requests() {
		// Scans every broadcast sent so far, so the list only grows during a test. A request
		// without the extra shows up as -1.
		List<Integer> requests = new ArrayList<>();
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			if (PPPoEManager.ACTION_REQUEST_PPPOE.equals(intent.getAction()))
				requests.add(intent.getIntExtra(PPPoEManager.EXTRA_PARAM1, -1));
		}
		return requests;
	}

	static void idle() {
		// Runs every task already due on the main looper; delayed tasks stay queued until idleFor
		// reaches their time.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long seconds) {
		// Advances the looper clock by whole seconds and runs each task that falls due on the way,
		// which is how the tests reach timeouts and retry delays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
