/*
 * Shows the disconnecting progress dialog with no buttons. Besides a state change, the only way
 * out is cancelling it, which finishes the hosting activity.
 */
package com.telvivik.pppoe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class DisconnectingDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View contentView = View.inflate(getActivity(), R.layout.pppoe_disconnecting_layout, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.ic_dialog_title);

		AlertDialog dialog = builder.create();

		dialog.setView(contentView, 10, 10, 10, 10);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// getActivity is null after the fragment is detached, so finish is skipped then.
		if (getActivity() != null)
			getActivity().finish();
	}
}
