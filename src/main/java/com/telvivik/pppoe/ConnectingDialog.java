/*
 * Shows the in-progress connection dialog, which has one Disconnect button. Pressing that button
 * asks the shared PPPoEManager to disconnect. Cancelling the dialog finishes the hosting activity.
 */
package com.telvivik.pppoe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class ConnectingDialog extends DialogFragment {
	/**
	 * Set in onCreate, so the click listener depends on onCreate having run before any button
	 * press.
	 */
	private PPPoEManager mManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mManager = PPPoEManager.getInstance(getActivity());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View contentView = View.inflate(getActivity(), R.layout.pppoe_connecting_layout, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.ic_dialog_title);
		builder.setPositiveButton(R.string.connecting_disconnect, mPositiveListener);

		AlertDialog dialog = builder.create();

		// The view is set on the built dialog rather than through the builder, with 10-pixel
		// padding on every side.
		dialog.setView(contentView, 10, 10, 10, 10);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// getActivity is null once the fragment is detached, so a late cancel skips finish.
		if (getActivity() != null)
			getActivity().finish();
	}

	private DialogInterface.OnClickListener mPositiveListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only requests the disconnect. The dialog shown next is chosen by the activity's
			// listener callbacks.
			mManager.disconnect();
		}
	};
}
