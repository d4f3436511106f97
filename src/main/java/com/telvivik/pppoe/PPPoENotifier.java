/*
 * Shows PPPoE connection state as one ongoing status bar notification and reports failures as
 * short toasts. Each notify method loads a text resource and hands it to the private notify, which
 * posts under the fixed NOTIFY_ID. A new state therefore replaces the previous notification
 * instead of adding another, and disconnect cancels it.
 */
package com.telvivik.pppoe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * When PPPoE connecting or disconnecting, the subscriber can not known the current
 * state of PPPoE connection. The Class PPPoENotifier used to provide this state notify
 * with a Notification on the status bar.
 *
 */
public class PPPoENotifier {
    /**
     * Used for every post and for the cancel, so each post replaces the last one and disconnect
     * removes whatever state is showing.
     */
    private static final int NOTIFY_ID = 1;
    private Context mContext;
    private NotificationManager mNotificationManager;


    public PPPoENotifier (Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notifyConnecting() {
        String contentText = mContext.getString(R.string.notify_content_connecting);
        notify(contentText);
    }

    public void notifyConnected() {
        String contentText = mContext.getString(R.string.notify_content_connected);
        notify(contentText);
    }

    public void notifyDisconnecting() {
        String contentText = mContext.getString(R.string.notify_content_disconnecting);
        notify(contentText);
    }

    public void notifyDisconnected() {
        String contentText = mContext.getString(R.string.notify_content_disconnected);
        notify(contentText);
    }

    /**
     * Removes the notification rather than showing a disconnected state; the receiver calls this
     * when PPPoE is switched off.
     */
    public void disconnect() {
        mNotificationManager.cancel(NOTIFY_ID);
    }

    /**
     * Takes an EVENT_ code from PPPoEManager, not a REASON_ code. Only the five failure events
     * show a toast; anything else, such as EVENT_CONNECTED, shows nothing.
     */
    public void toastReason(int reason) {
        switch (reason) {
            case PPPoEManager.EVENT_CONNECTING_DENY:
                toastDenied();
                break;
            case PPPoEManager.EVENT_CONNECTING_TIMEOUT:
                toastTimeout();
                break;
            case PPPoEManager.EVENT_CONNECTING_NONEXISTENT:
                toastNonexist();
                break;
            case PPPoEManager.EVENT_TERMINATED:
                toastTerminated();
                break;
            case PPPoEManager.EVENT_MODEM_HANGUP:
                toastModemHangup();
                break;
        }
    }

    public void toastTimeout() {
        Toast.makeText(mContext, R.string.toast_connection_timeout, Toast.LENGTH_SHORT).show();
    }

    public void toastDenied() {
        Toast.makeText(mContext, R.string.toast_connection_denied, Toast.LENGTH_SHORT).show();
    }

    public void toastNonexist() {
        Toast.makeText(mContext, R.string.toast_connection_nonexistent, Toast.LENGTH_SHORT).show();
    }

    public void toastTerminated() {
        Toast.makeText(mContext, R.string.toast_connection_terminated, Toast.LENGTH_SHORT).show();
    }

    public void toastModemHangup() {
        Toast.makeText(mContext, R.string.toast_modem_hangup, Toast.LENGTH_SHORT).show();
    }

    public void toastOpFailed() {
        Toast.makeText(mContext, R.string.toast_op_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * The content intent opens PPPoEActivity in a new task, which Android requires when an
     * activity is started from outside an activity context. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent across updates. setOngoing(true) stops the user
     * from swiping the notification away, so only disconnect removes it, and DEFAULT_SOUND plays
     * on each post.
     */
    private void notify(String contentText) {
        Intent intent = new Intent(mContext, PPPoEActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(mContext)
                .setContentTitle(mContext.getString(R.string.notify_content_title))
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_dialog_title)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(false)
                .setOngoing(true)
                .build();
        mNotificationManager.notify(NOTIFY_ID, notification);
    }
}
