/*
 * Exercises PPPoEManager through its broadcasts, timers and system properties. Covered here: DNS
 * switching, the notification for each state, auto-reconnect timing, connect timeouts, state
 * restore and property encoding. Time passes by advancing the main looper clock with idleFor, and
 * the daemon's answers are simulated with daemonEvent broadcasts.
 */
package com.telvivik.pppoe;

import static com.telvivik.pppoe.PPPoETestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PPPoEManagerTest {

	@Before
	public void setUp() {
		config(1, 0, 0);
		ethernet(true);
	}

	/**
	 * Connects, lets the request go out, then answers with the daemon's "connected" event, leaving
	 * the manager in CONNECTED.
	 */
	private static void connected() {
		manager().connect();
		idle();
		daemonEvent("connected");
	}

	private static String dns() {
		return SystemProperties.get("net.dns1") + " " + SystemProperties.get("net.dns2") + " "
				+ SystemProperties.get("net.dns3");
	}

	@Test
	public void dnsServersComeFromPPPoEWhileConnected() {
		SystemProperties.set("net.dns1", "10.0.0.1");
		SystemProperties.set("net.dns2", "10.0.0.2");
		SystemProperties.set("net.dns3", "10.0.0.3");
		SystemProperties.set("pppoe.interface", "ppp0");
		SystemProperties.set("pppoe.ppp0.dns1", "192.0.2.1");
		SystemProperties.set("pppoe.ppp0.dns2", "192.0.2.2");

		connected();
		// While connected, net.dns1 to net.dns3 take the values of pppoe.ppp0.dns1 to dns3. Only
		// two are set, so dns3 is empty, which gives the trailing space. After "terminated", the
		// original three values come back.
		assertEquals("192.0.2.1 192.0.2.2 ", dns());

		daemonEvent("terminated");
		assertEquals("10.0.0.1 10.0.0.2 10.0.0.3", dns());
	}

	@Test
	public void notificationFollowsEachStateAndOpensTheActivity() {
		NotificationManager notifications =
				(NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		int[] expected = { R.string.notify_content_connecting, R.string.notify_content_connected,
				R.string.notify_content_disconnecting, R.string.notify_content_disconnected };
		Runnable[] steps = { () -> { manager().connect(); idle(); }, () -> daemonEvent("connected"),
				() -> { manager().disconnect(); idle(); }, () -> daemonEvent("terminated") };

		for (int i = 0; i < steps.length; i++) {
			steps[i].run();
			// Only the first posted notification is checked at each step. Its text must match the
			// state just reached, and its tap intent must open PPPoEActivity.
			Notification notification = shadowOf(notifications).getAllNotifications().get(0);
			assertEquals(app().getString(expected[i]), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(PPPoEActivity.class.getName(),
					shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}

	@Test
	public void autoReconnectRetriesAfterTenThenEveryThirtySecondsUntilAnOutcome() {
		// Auto reconnect is on. After the "deny" failure, the first retry comes at 10 s; with
		// ethernet down it fails with a toast and sends nothing. Later retries come every 30 s: at
		// 10+29 s there is still one request, and at 10+30 s a reconnect (PARAM1 2) goes out.
		config(1, 0, 1);
		manager().connect();
		idle();
		daemonEvent("deny");
		ethernet(false);

		idleFor(10);
		assertEquals(app().getString(R.string.toast_op_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList(1), requests());

		ethernet(true);
		idleFor(29);
		assertEquals(Collections.singletonList(1), requests());
		idleFor(1);
		assertEquals(Arrays.asList(1, 2), requests());

		// The daemon's "nonexistent" event ends the retry cycle, so a further 60 s brings no new
		// request.
		daemonEvent("nonexistent");
		idleFor(60);
		assertEquals(Arrays.asList(1, 2), requests());
	}

	@Test
	public void enabledAndConnectingTimeoutsEndTheAttempt() {
		// PPPoE is disabled, so connect waits for an enabled notice that never comes. The state
		// stays CONNECTING through 14 s, then falls back to DISCONNECTED with a failure toast at
		// 15 s.
		config(0, 0, 0);
		manager().connect();
		idleFor(14);
		assertEquals(PPPoEManager.STATE_CONNECTING, manager().getState());

		idleFor(1);
		assertEquals(PPPoEManager.STATE_DISCONNECTED, manager().getState());
		assertEquals(app().getString(R.string.toast_op_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newManagerRestoresTheWrittenState() {
		manager().connect();
		idle();

		// A newly created manager takes its state from the system property the first manager
		// wrote.
		assertEquals(PPPoEManager.STATE_CONNECTING, PPPoEManager.createPPPoEManager(app()).getState());
	}

	@Test
	public void propertiesRoundTripAndUnknownValuesFallBack() {
		manager().setNetMode(PPPoEManager.MODE_PPPOE);
		assertEquals("pppoe", SystemProperties.get(PPPoEManager.PROP_NET_MODE_KEY));
		assertEquals(PPPoEManager.MODE_PPPOE, manager().getNetMode());
		// An unrecognised mode string maps to MODE_NONE, just as an unknown reason string maps to
		// REASON_UNKNOWN below.
		SystemProperties.set(PPPoEManager.PROP_NET_MODE_KEY, "bridge");
		assertEquals(PPPoEManager.MODE_NONE, manager().getNetMode());

		manager().setReasonProperty(PPPoEManager.REASON_MODEM_HANGUP);
		assertEquals("modem_hangup", SystemProperties.get("net.pppoe.reason"));
		assertEquals(PPPoEManager.REASON_MODEM_HANGUP, manager().getReasonProperty());
		SystemProperties.set("net.pppoe.reason", "cable_cut");
		assertEquals(PPPoEManager.REASON_UNKNOWN, manager().getReasonProperty());

		// PPPoEState writes its lower-case name to net.pppoe.state, and getState parses it back to
		// the same enum constant.
		PPPoEState.DISCONNECTING.setProperty();
		assertEquals("disconnecting", SystemProperties.get("net.pppoe.state"));
		assertSame(PPPoEState.DISCONNECTING, PPPoEState.getState());
	}
}
