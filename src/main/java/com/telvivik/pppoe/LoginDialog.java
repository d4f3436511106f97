/*
 * Collects PPPoE credentials and the boot-connect and auto-reconnect options, filled in from the
 * manager. Save and Connect get View click listeners after the dialog is shown, so a failed check
 * keeps the dialog open instead of the builder's default close. Save starts disabled and is
 * enabled by any edit or checkbox change. Connect saves first and only then asks the manager to
 * connect and dismisses. Cancel or cancelling the dialog finishes the hosting activity.
 */
package com.telvivik.pppoe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

public class LoginDialog extends DialogFragment {

	private PPPoEManager mManager;
	private EditText mUserName;
	private EditText mPasswd;
	private CheckBox mBootConnect;
	private CheckBox mAutoReconnect;
	private boolean mCanceled;
	/**
	 * Guards the one-time load and watcher setup in onStart. It is cleared in onCreateDialog so a
	 * rebuilt dialog loads again.
	 */
	private boolean mConfigsLoaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mManager = PPPoEManager.getInstance(getActivity());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View contentView = View.inflate(getActivity(),R.layout.pppoe_login_layout, null);
		mUserName = (EditText) contentView.findViewById(R.id.login_username);
		mPasswd = (EditText) contentView.findViewById(R.id.login_passwd);
		mBootConnect = (CheckBox) contentView.findViewById(R.id.login_boot_connect);
		mAutoReconnect = (CheckBox) contentView.findViewById(R.id.login_auto_reconnect);
		mConfigsLoaded = false;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.ic_dialog_title);
		builder.setNegativeButton(R.string.login_cancel, mNegativeListener);
		// Null listeners here, because the buttons get their handlers in onStart, after
		// super.onStart has shown the dialog and getButton can return them.
		builder.setPositiveButton(R.string.login_connect, null);
		builder.setNeutralButton(R.string.login_save_change, null);
		
		AlertDialog dialog = builder.create();
		
		dialog.setView(contentView, 10, 10, 10, 10);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		if (getActivity() != null)
			getActivity().finish();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Load the values before attaching the watchers. Otherwise filling in the fields and
		// checkboxes would fire them and enable Save right away. Both happen once per dialog, so
		// a return to the app keeps unsaved edits and the state of Save.
		if (!mConfigsLoaded) {
			loadConfigs();
			setupConfigSaveButton();
			mConfigsLoaded = true;
		}
		// Runs on every start, and the listener it sets replaces the previous one.
		setupConnectButton();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private DialogInterface.OnClickListener mNegativeListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (getActivity() != null)
				getActivity().finish();
		}
	};
	
	/**
	 * Both fields are checked before returning, so with both empty the user sees two toasts. The
	 * four values reach the manager and are persisted only when both fields are non-empty.
	 */
	private boolean saveConfig() {
		boolean saveSuccess = true;
		String username = mUserName.getText().toString();
		String passwd = mPasswd.getText().toString();
		
		if (TextUtils.isEmpty(username)) {
			Toast.makeText(getActivity(), R.string.error_input_username, Toast.LENGTH_SHORT).show();
			saveSuccess = false;
		} 
		
		if (TextUtils.isEmpty(passwd)) {
			Toast.makeText(getActivity(), R.string.error_input_passwd, Toast.LENGTH_SHORT).show();
			saveSuccess = false;
		}
		
		if (saveSuccess) {
			mManager.setUsername(username);
			mManager.setPassword(passwd);
			mManager.setConnectWhenBoot(mBootConnect.isChecked());
			mManager.setAutoReconnect(mAutoReconnect.isChecked());
			mManager.saveConfig();
		}
		
		return saveSuccess;
	}

	private void setupConfigSaveButton() {
		final Button neutral = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL);
		neutral.setEnabled(false);
		neutral.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A failed save keeps Save enabled so the user can retry after fixing the fields.
				if (saveConfig())
					neutral.setEnabled(false);
			}
		});
		
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires for any edit, even one that restores the saved text, so an enabled Save
				// means edited since load or the last save, not different.
				neutral.setEnabled(true);
			}
		};
		
		mUserName.addTextChangedListener(watcher);
		mPasswd.addTextChangedListener(watcher);
		
		CompoundButton.OnCheckedChangeListener checkedChange = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				neutral.setEnabled(true);
			}
		};
		
		mBootConnect.setOnCheckedChangeListener(checkedChange);
		mAutoReconnect.setOnCheckedChangeListener(checkedChange);
	}

	private void setupConnectButton() {
		Button positive = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		positive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Connecting always saves the current inputs first; invalid input leaves the
				// dialog up with its toasts.
				if(saveConfig()) {
					mManager.connect();
					LoginDialog.this.dismiss();
				}
			}
		});
	}

	private void loadConfigs() {
		String username = mManager.getUsername();
		String passwd = mManager.getPassword();
		boolean bootConnect = mManager.isConnectWhenBoot();
		boolean autoReconnect = mManager.isAutoReconnect();
		
		mUserName.setText(username);
		mPasswd.setText(passwd);
		mBootConnect.setChecked(bootConnect);
		mAutoReconnect.setChecked(autoReconnect);
	}
}
