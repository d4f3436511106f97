/*
 * Drives PPPoEActivity under Robolectric and exercises its "login" dialog: loading stored
 * settings, validating and saving them, connecting, and closing. Each test starts with PPPoE
 * enabled, boot connect and auto reconnect off, empty credentials and ethernet up. Results are
 * read back from PPPoEManager, the recorded request broadcasts, toasts and the saved config file.
 */
package com.telvivik.pppoe;

import static com.telvivik.pppoe.PPPoETestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telvivik.config.ConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
	private Activity mActivity;
	private AlertDialog mDialog;

	@Before
	public void setUp() {
		config(1, 0, 0);
		ethernet(true);
	}

	/**
	 * Builds and fully sets up a fresh activity, then caches it and the AlertDialog of the
	 * fragment tagged "login". The other helpers read mDialog, so every test calls open before
	 * touching any view.
	 */
	private ActivityController<PPPoEActivity> open() {
		ActivityController<PPPoEActivity> controller = Robolectric.buildActivity(PPPoEActivity.class).setup();
		mActivity = controller.get();
		mDialog = (AlertDialog) ((DialogFragment) mActivity.getFragmentManager()
				.findFragmentByTag("login")).getDialog();
		return controller;
	}

	private EditText text(int id) {
		return (EditText) mDialog.findViewById(id);
	}

	private Button button(int which) {
		return mDialog.getButton(which);
	}

	/**
	 * Only types into the two fields; nothing is stored until a dialog button is pressed.
	 */
	private void login(String username, String password) {
		text(R.id.login_username).setText(username);
		text(R.id.login_passwd).setText(password);
	}

	@Test
	public void loadsStoredSettings() {
		manager().setUsername("alice");
		manager().setPassword("secret");
		manager().setConnectWhenBoot(true);

		ActivityController<PPPoEActivity> controller = open();

		assertEquals("alice", text(R.id.login_username).getText().toString());
		assertEquals("secret", text(R.id.login_passwd).getText().toString());
		assertTrue(((CheckBox) mDialog.findViewById(R.id.login_boot_connect)).isChecked());
		assertFalse(((CheckBox) mDialog.findViewById(R.id.login_auto_reconnect)).isChecked());

		// Leaving the app and coming back keeps the unsaved edit, and Save stays on.
		text(R.id.login_username).setText("bob");
		// Runs the same activity through a full background-and-return cycle. The dialog is
		// expected to keep the edited text rather than reload the stored settings.
		controller.pause().stop().restart().start().resume();
		assertEquals("bob", text(R.id.login_username).getText().toString());
		assertTrue(button(AlertDialog.BUTTON_NEUTRAL).isEnabled());
	}

	@Test
	public void saveValidatesStoresAndTurnsOff() throws Exception {
		open();
		Button save = button(AlertDialog.BUTTON_NEUTRAL);
		// Save starts disabled, and toggling auto reconnect alone is enough to enable it.
		assertFalse(save.isEnabled());
		((CheckBox) mDialog.findViewById(R.id.login_auto_reconnect)).setChecked(true);
		assertTrue(save.isEnabled());

		// An empty username is rejected with a toast. Nothing is stored, so the password stays
		// empty, and Save stays enabled for another try.
		login("", "secret");
		save.performClick();
		assertTrue(ShadowToast.showedToast(mActivity.getString(R.string.error_input_username)));
		assertEquals("", manager().getPassword());
		assertTrue(save.isEnabled());

		login("alice", "secret");
		save.performClick();
		assertEquals("alice", manager().getUsername());
		assertEquals("secret", manager().getPassword());
		assertTrue(manager().isAutoReconnect());
		assertFalse(manager().isConnectWhenBoot());
		assertFalse(save.isEnabled());
		// Reads the file named by the config-file system property to confirm the save reached
		// disk, not just memory.
		Properties saved = new Properties();
		try (Reader in = new FileReader(System.getProperty(ConfigManager.PROP_CONFIG_FILE))) {
			saved.load(in);
		}
		assertTrue(saved.containsValue("alice"));
	}

	@Test
	public void connectSavesThenRequestsConnect() {
		open();
		login("alice", "secret");

		button(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle drains the main looper so work posted by the click has run before the asserts.
		idle();

		assertEquals("alice", manager().getUsername());
		// Connect first stores the typed credentials, then sends exactly one request with PARAM1 1
		// (connect). The manager moves to CONNECTING and the connecting dialog replaces the login
		// dialog.
		assertEquals(Collections.singletonList(1), requests());
		assertEquals(PPPoEManager.STATE_CONNECTING, manager().getState());
		assertTrue(PPPoEActivityTest.showing(mActivity, "connecting"));
	}

	@Test
	public void connectWithEthernetDownFails() {
		ethernet(false);
		open();
		login("alice", "secret");

		button(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(mActivity.getString(R.string.toast_op_failed), ShadowToast.getTextOfLatestToast());
		// With the link down, no request broadcast goes out at all and the state stays
		// DISCONNECTED.
		assertEquals(Collections.emptyList(), requests());
		assertEquals(PPPoEManager.STATE_DISCONNECTED, manager().getState());
	}

	@Test
	public void connectWithPPPoEOffEnablesItAndWaitsForNotice() {
		// PPPoE is disabled in config here. Connect enables it but sends no request until the
		// PPPOE_ENABLED notice arrives, which then triggers exactly one connect request.
		config(0, 0, 0);
		open();
		login("alice", "secret");

		button(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(manager().isEnabled());
		assertEquals(Collections.emptyList(), requests());

		manager().notifyPPPoEEvent(PPPoEManager.KEY_PPPOE_ENABLED);
		idle();
		assertEquals(Collections.singletonList(1), requests());
	}

	@Test
	public void cancelButtonAndBackCloseTheActivity() {
		open();
		// The negative button and a cancel both finish the activity. The second open builds a new
		// activity because the first one is already finishing.
		button(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(mActivity.isFinishing());

		open();
		mDialog.cancel();
		idle();
		assertTrue(mActivity.isFinishing());
	}
}
