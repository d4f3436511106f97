/*
 * Shows the PPPoE session while it is up. The dialog displays the manager's address. While the
 * fragment is started, a background thread rereads /proc/self/net/dev every 500 ms, pulls the ppp0
 * receive and transmit byte counters, and posts them to the progress bars and labels on the UI
 * thread. onStart creates a new thread and onStop interrupts it, so polling runs only while the
 * dialog is visible. Disconnect asks the manager to drop the link, while Cancel or cancelling the
 * dialog finishes the hosting activity.
 */
package com.telvivik.pppoe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ConnectedDialog extends DialogFragment {
	private static final String TAG = "ConnectedDialog";

	private ProgressBar mReceiveBar;
	private TextView mReceiveText;
	private ProgressBar mTransmitBar;
	private TextView mTransmitText;
	private TextView mAddressText;
	private PPPoEManager mManager;

	private TrafficThread mTrafficThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mManager = PPPoEManager.getInstance(getActivity());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View contentView = View.inflate(getActivity(), R.layout.pppoe_connected_layout, null);
		mAddressText = (TextView) contentView.findViewById(R.id.connected_pppoe_address);
		mReceiveText = (TextView) contentView.findViewById(R.id.connected_receive_text);
		mTransmitText = (TextView) contentView.findViewById(R.id.connected_transmit_text);
		mReceiveBar = (ProgressBar) contentView.findViewById(R.id.connected_receive_bar);
		mTransmitBar = (ProgressBar) contentView.findViewById(R.id.connected_transmit_bar);

		mAddressText.setText(mManager.getPPPoEAddress());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.app_name);
		builder.setIcon(R.drawable.ic_dialog_title);
		builder.setNegativeButton(R.string.connected_cancel, mNegativeListener);
		builder.setPositiveButton(R.string.Connected_disconnect, mPositiveListener);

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
		mTrafficThread = new TrafficThread();
		mTrafficThread.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The interrupt ends the loop in run. If it lands during sleep, the InterruptedException
		// breaks out; if it lands while reading, the interrupt flag stays set, so the next sleep
		// throws at once.
		mTrafficThread.interrupt();
	}
	

	private DialogInterface.OnClickListener mNegativeListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	};

	private DialogInterface.OnClickListener mPositiveListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The click also closes the dialog through AlertDialog's default button handling.
			mManager.disconnect();
		}
	};

	private class TrafficThread extends Thread {
		@Override
		public void run() {
			do {
				loadTrafficInfo();

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					break;
				}
			} while (true);
		}

		private void loadTrafficInfo() {
			// A null result, from a read error or a file with no ppp0 entry, shows zero for both
			// counters, i.e. "0Byte".
			String content = readDevFile();
			if (content == null) {
				updateTraffic(0, 0);
			} else {
				// Lines were joined with no separator, so the text after "ppp0:" runs on into any
				// later interface lines; only the first nine tokens are read.
				int startIndex = content.indexOf("ppp0:") + "ppp0:".length();
				String receive_transmit = null;

				if (startIndex > 0) {
					receive_transmit = content.substring(startIndex);
				}

				// Splitting on single spaces yields empty strings for padding runs, e.g. "12   34"
				// gives "12", "", "", "34". Those are dropped below so list indexes count only
				// real columns.
				String[] fields = receive_transmit.trim().split(" ");
				ArrayList<String> list = new ArrayList<String>();

				for (int i = 0; i < fields.length; i++) {
					if (fields[i].length() > 0) {
						list.add(fields[i]);
					}
				}

				// first column is received bytes, ninth is transmitted bytes
				final long receive = Long.valueOf(list.get(0));
				// Counters are parsed as long, as they pass 2 GB; the progress bars take them
				// capped to int.
				final long transmit = Long.valueOf(list.get(8));
				updateTraffic(receive, transmit);
			}
		}

		private void updateTraffic(final long receive, final long transmit) {

			// Skipped once the fragment is detached from its activity; the views are touched only
			// on the UI thread.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mReceiveBar.setProgress((int) Math.min(receive, Integer.MAX_VALUE));
						mTransmitBar.setProgress((int) Math.min(transmit, Integer.MAX_VALUE));

						mReceiveText.setText(processTrafficValue(receive));
						mTransmitText.setText(processTrafficValue(transmit));
					}
				});
			}
		}

		/**
		 * Uses decimal units, not 1024: 999 gives "999Byte", 1536 gives 1536/1000 = "1.54K", and
		 * 2500000 gives "2.50M". Anything from a million up stays in M.
		 */
		private String processTrafficValue(long byteValue) {

			float tempValue = (float) byteValue;

			if (byteValue < 1000) {
				return String.format("%dByte", byteValue);
			} else if (byteValue < 1000000 && byteValue >= 1000) {
				tempValue = tempValue / 1000;
				return String.format("%.2fK", tempValue);
			} else {
				tempValue = tempValue / 1000000;
				return String.format("%.2fM", tempValue);
			}
		}

		private String readDevFile() {
			String temp;
			String content = "";
			File devFile = new File("/proc/self/net/dev");
			BufferedReader br = null;

			try {
				br = new BufferedReader(new FileReader(devFile), 8192);

				while ((temp = br.readLine()) != null) {
					content += temp;
				}

				// An empty file, or one without "ppp0", counts as no session and returns null, the
				// same as an exception.
				if (content.length() > 0 && content.contains("ppp0")) {
					return content;
				} else {
					return null;
				}

			} catch (Exception e) {
				Log.e(TAG, "readDevFile():", e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						Log.e(TAG, "readDevFile():", e);
					}
				}
			}
			return null;
		}
	}
}
