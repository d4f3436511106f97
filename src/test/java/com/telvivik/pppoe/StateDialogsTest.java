/*
 * Covers the connecting, connected and disconnecting dialogs that PPPoEActivity shows for each
 * manager state. It checks their buttons, the connected dialog's address and traffic fields, and
 * how the disconnecting dialog ends on the daemon's answer or a timeout. Each test starts with
 * PPPoE enabled and ethernet up, and observes results through request broadcasts, manager state
 * and fragment tags.
 */
package com.telvivik.pppoe;

import static com.telvivik.pppoe.PPPoETestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.SystemProperties;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StateDialogsTest {

	@Before
	public void setUp() {
		config(1, 0, 0);
		ethernet(true);
	}

	private static AlertDialog dialog(Activity activity, String tag) {
		return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag))
				.getDialog();
	}

	@Test
	public void connectingDialogDisconnectRequestsDisconnect() {
		Activity activity = Robolectric.buildActivity(PPPoEActivity.class).setup().get();
		manager().connect();
		idle();

		// Disconnect in the connecting dialog sends a disconnect request after the connect. The
		// manager moves to DISCONNECTING and the disconnecting dialog takes over.
		dialog(activity, "connecting").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(Arrays.asList(1, 0), requests());
		assertEquals(PPPoEManager.STATE_DISCONNECTING, manager().getState());
		assertTrue(PPPoEActivityTest.showing(activity, "disconnecting"));
	}

	@Test
	public void connectedDialogShowsAddressAndTrafficThenDisconnectsOrCloses() throws Exception {
		SystemProperties.set("net.pppoe.state", "connected");
		ActivityController<PPPoEActivity> controller = Robolectric.buildActivity(PPPoEActivity.class).setup();
		AlertDialog connected = dialog(controller.get(), "connected");
		TextView received = (TextView) connected.findViewById(R.id.connected_receive_text);
		// The received field is filled some time after the dialog appears. This loop polls up to
		// 200 times, 10 ms each (about 2 s), draining the looper every round until the field is
		// non-empty.
		for (int i = 0; i < 200 && received.getText().length() == 0; i++) {
			Thread.sleep(10);
			idle();
		}

		// This machine has no ppp0: no address and no traffic.
		assertEquals(manager().getPPPoEAddress(),
				((TextView) connected.findViewById(R.id.connected_pppoe_address)).getText().toString());
		assertEquals("0Byte", received.getText().toString());
		assertEquals("0Byte", ((TextView) connected.findViewById(R.id.connected_transmit_text)).getText().toString());

		// A second activity opened in the connected state checks that the negative button only
		// closes it. No request is sent, so the list below holds only the later disconnect.
		ActivityController<PPPoEActivity> other = Robolectric.buildActivity(PPPoEActivity.class).setup();
		dialog(other.get(), "connected").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(other.get().isFinishing());
		other.pause().stop();

		// The positive button on the first dialog sends the only request, a disconnect (PARAM1 0),
		// and shows the disconnecting dialog.
		connected.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList(0), requests());
		assertTrue(PPPoEActivityTest.showing(controller.get(), "disconnecting"));
		controller.pause().stop();
	}

	@Test
	public void disconnectingDialogLastsUntilTerminatedOrTimeout() {
		Activity activity = Robolectric.buildActivity(PPPoEActivity.class).setup().get();
		manager().connect();
		manager().disconnect();
		idle();
		assertTrue(PPPoEActivityTest.showing(activity, "disconnecting"));

		// "terminated" completes the disconnect, and the activity finishes with it.
		daemonEvent("terminated");
		assertEquals(PPPoEManager.STATE_DISCONNECTED, manager().getState());
		assertTrue(activity.isFinishing());

		// With no daemon answer, DISCONNECTING holds through 14 s and times out to DISCONNECTED at
		// 15 s.
		manager().connect();
		manager().disconnect();
		idleFor(14);
		assertEquals(PPPoEManager.STATE_DISCONNECTING, manager().getState());
		idleFor(1);
		assertEquals(PPPoEManager.STATE_DISCONNECTED, manager().getState());

		// A connect while disconnecting starts a new attempt that the daemon's answer completes.
		manager().connect();
		manager().disconnect();
		manager().connect();
		idle();
		assertEquals(PPPoEManager.STATE_CONNECTING, manager().getState());
		daemonEvent("connected");
		assertEquals(PPPoEManager.STATE_CONNECTED, manager().getState());
	}
}
