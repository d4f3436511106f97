/*
 * Checks which dialog the launch activity shows on start. With no state stored it shows the login
 * dialog; when the state system property already reads "connected" it shows the connected dialog.
 * The static helpers launch and showing are also used by other test classes.
 */
package com.telvivik.pppoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PPPoEActivityTest {

	/** Starts the launcher activity that the manifest names, as the home screen would. */
	static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		// Resolves the launcher through the package manager instead of naming PPPoEActivity, so
		// the first test also checks that the manifest points at it.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.telvivik.pppoe");
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	static boolean showing(Activity activity, String tag) {
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		// True only when the fragment exists, has built its dialog, and that dialog is on screen;
		// a missing, unbuilt or dismissed dialog gives false.
		return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
	}

	@Test
	public void opensLoginDialogWhenDisconnected() throws Exception {
		Activity activity = launch().get();

		assertEquals(PPPoEActivity.class, activity.getClass());
		assertTrue(showing(activity, "login"));
	}

	@Test
	public void opensConnectedDialogForRestoredConnectedState() throws Exception {
		SystemProperties.set("net.pppoe.state", "connected");

		ActivityController<? extends Activity> controller = launch();

		assertTrue(showing(controller.get(), "connected"));
		controller.pause().stop();
	}
}
