/*
 * Sends the broadcasts the app listens for and checks the resulting manager state, dialogs,
 * toasts, notifications and request broadcasts. These are daemon state events, the config
 * service's start notice, connectivity changes and the PPPoE enable/disable notice. Every helper
 * goes through send, which drains the main looper so the receiver has run before the asserts.
 */
package com.telvivik.pppoe;

import static com.telvivik.pppoe.PPPoETestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PPPoEReceiverTest {

	private static void uisStart() {
		send(new Intent("com.telvivik.config.ACTION.UIS_START"));
	}

	/**
	 * Updates the shadowed ethernet state and broadcasts that same NetworkInfo as the
	 * connectivity-change extra.
	 */
	private static void link(boolean up) {
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ethernet(up)));
	}

	private static Intent notifyState(int connectMode) {
		return new Intent("com.android.settings.PPPoE.NOTIFY_STATE").putExtra("CONNECT_MODE", connectMode);
	}

	@Test
	public void daemonConnectedEventShowsConnectedDialog() {
		config(1, 0, 0);
		ethernet(true);
		ActivityController<PPPoEActivity> controller = Robolectric.buildActivity(PPPoEActivity.class).setup();
		manager().connect();
		idle();
		assertTrue(PPPoEActivityTest.showing(controller.get(), "connecting"));

		daemonEvent("connected");

		assertEquals(PPPoEManager.STATE_CONNECTED, manager().getState());
		assertTrue(PPPoEActivityTest.showing(controller.get(), "connected"));
		controller.pause().stop();
	}

	@Test
	public void daemonFailureEventDisconnectsWithItsToast() {
		config(1, 0, 0);
		ethernet(true);
		manager().connect();
		idle();

		daemonEvent("deny");

		assertEquals(PPPoEManager.STATE_DISCONNECTED, manager().getState());
		assertEquals(app().getString(R.string.toast_connection_denied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uisStartConnectsOnceAtBoot() {
		// Boot connect is on. The first start notice connects and sets net.pppoe.boot_connect to
		// "1"; a second notice adds no request.
		config(1, 1, 0);
		ethernet(true);

		uisStart();
		assertEquals(Collections.singletonList(1), requests());
		assertEquals("1", SystemProperties.get("net.pppoe.boot_connect"));

		uisStart();
		assertEquals(Collections.singletonList(1), requests());
	}

	@Test
	public void ethernetDownDisconnectsAndLinkUpReconnects() {
		config(1, 0, 1);
		// Starts as if already connected, with auto reconnect on. Link down records
		// REASON_NETWORK_DOWN and sends a disconnect (PARAM1 0). Once the daemon confirms, link up
		// schedules a reconnect (PARAM1 2) 10 s later, so at 9 s there is none.
		SystemProperties.set("net.pppoe.state", "connected");
		ethernet(true);

		link(false);
		assertEquals(PPPoEManager.REASON_NETWORK_DOWN, manager().getReasonProperty());
		assertEquals(Collections.singletonList(0), requests());
		daemonEvent("terminated");

		link(true);
		idleFor(9);
		assertEquals(Collections.singletonList(0), requests());
		idleFor(1);
		assertEquals(Arrays.asList(0, 2), requests());
	}

	@Test
	public void enableNoticeConnectsAndDisableNoticeCancelsNotification() {
		config(1, 0, 0);
		ethernet(true);
		NotificationManager notifications =
				(NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

		send(notifyState(1));
		assertEquals(Collections.singletonList(1), requests());
		assertEquals(1, shadowOf(notifications).size());

		// Runs only one main-looper task, which shows the disable notice removes the notification
		// in that first step. The disconnect request and the DISCONNECTING state are checked only
		// after the rest of the queue has run.
		app().sendBroadcast(notifyState(0));
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(0, shadowOf(notifications).size());
		idle();
		assertEquals(Arrays.asList(1, 0), requests());
		assertEquals(PPPoEManager.STATE_DISCONNECTING, manager().getState());
	}
}
