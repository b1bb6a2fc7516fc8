package com.jalnetia.resmd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalnetia.resmd.base.R;

/**
 * Class to subclass for Activities that warn the user when the server Session becomes inactive,
 * either with a dialog or, while paused, with a notification.
 * 
 */
public class ExpiringSessionActivity extends SherlockFragmentActivity {
	private static final int DIALOG_SESSION_INACTIVE = 9110;
	private static final int NOTIFICATION_INACTIVITY = 9111;

	/**
	 * Set false in onResume and true in onPause; the inactivity receiver reads it to choose a
	 * notification over a dialog.
	 */
	boolean isPaused = false;
	/**
	 * Tracks registration so onResume does not register twice and onDestroy unregisters only a
	 * live receiver.
	 */
	boolean isRegistered = false;
	/**
	 * When false, the receiver stays registered through pause, so a warning that arrives while
	 * paused becomes a notification.
	 */
	boolean disconnectOnPauseEnabled = true;
	/**
	 * Set when the warning dialog is shown so the next user interaction knows to dismiss it.
	 */
	boolean dialogShowing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onResume() {
		// Cleared before super.onResume so a warning delivered during resume already takes the
		// dialog path.
		this.isPaused = false;
		super.onResume();
		// With disconnect on pause disabled, the receiver is still registered from before, and
		// registering again is skipped.
		if (!this.isRegistered) {
			this.isRegistered = true;
			registerReceiver(timeoutWarningBroadcastReceiver, new IntentFilter("com.jalnetia.resmd.intent.action.INACTIVITY_WARNING"));
		}
	}

	@Override
	protected void onPause() {
		// Unregistering only in this case keeps isRegistered true otherwise, so onDestroy still
		// unregisters it later.
		if (this.disconnectOnPauseEnabled) {
			unregisterReceiver(this.timeoutWarningBroadcastReceiver);
			this.isRegistered = false;
		}
		this.isPaused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (this.isRegistered) {
			unregisterReceiver(this.timeoutWarningBroadcastReceiver);
		}
		NotificationManager notifier = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes any inactivity notification posted while paused, since its activity is going
		// away.
		notifier.cancel(NOTIFICATION_INACTIVITY);
		super.onDestroy();
	}

	/**
	 * Every time a user interacts (press/click, mouse or touch A BUTTON, etc...) we notify the app of the
	 * interaction and dismiss the inactivity warning if it is showing.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		
		final ResMDApplication app = (ResMDApplication) this.getApplication();
		
		// We got user interaction, they aren't timed out.
		app.onUserInteraction();
		
		if (dialogShowing) {
			try {
				// May throw an exception if dialog is not currently attached.  It's ok though; we're gonna dismiss it anyway.
				dismissDialog(DIALOG_SESSION_INACTIVE);
			} catch (IllegalArgumentException e) {
			}
			// Cleared even when dismissal threw, so later interactions do not try again.
			dialogShowing = false;
		}
	}

	/**
	 * Shows a warning if the user becomes inactive.
	 * 
	 */
	private final BroadcastReceiver timeoutWarningBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.jalnetia.resmd.intent.action.INACTIVITY_WARNING".equals(intent.getAction())) {
				NotificationManager notifier = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// While paused no dialog can be seen, so the warning goes to a notification
				// instead.
				if (isPaused) {
					// Tapping the notification sends this broadcast, addressed explicitly to
					// KeepActiveReceiver.
					Intent broadcast = new Intent("com.jalnetia.intent.KEEP_ACTIVE");
					broadcast.setClass(ExpiringSessionActivity.this, KeepActiveReceiver.class);

					String notificationTitle = getResources().getString(R.string.app_name) + " - " +
							getResources().getString(R.string.notification_inactive_session_title);

					Notification notification = new Notification(R.drawable.icon_notification_inactivity, notificationTitle, System.currentTimeMillis());
					notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
					// FLAG_AUTO_CANCEL removes the notification once it is tapped.
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					// FLAG_ONE_SHOT lets the pending broadcast fire only once.
					PendingIntent addressedIntent = PendingIntent.getBroadcast(ExpiringSessionActivity.this, 0, broadcast, PendingIntent.FLAG_ONE_SHOT);
					notification.setLatestEventInfo(ExpiringSessionActivity.this, notificationTitle, 
							getResources().getString(R.string.notification_inactive_session_message), addressedIntent);
					// A fixed id replaces any earlier inactivity notification rather than stacking
					// them.
					notifier.notify(NOTIFICATION_INACTIVITY, notification);
				} else {
					showDialog(DIALOG_SESSION_INACTIVE);
					dialogShowing = true;
				}
			}
		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SESSION_INACTIVE:
			dialog = createSessionInactiveDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Creates and returns a dialog that warns the user that they are running out of time until they will be timed
	 * out.
	 * 
	 * @return dialog to show
	 */
	private Dialog createSessionInactiveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning_dialog_title);
		builder.setMessage(R.string.warning_session_inactive);
		// Not cancelable, so the warning only goes away through the OK button or a user
		// interaction.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((ResMDApplication)getApplication()).resetTimeout();				
					}
				});

		return builder.create();
	}
	
	/**
	 * True means the inactivity warning receiver is unregistered while the activity is paused.
	 * False means a notification is shown if the session becomes inactive while paused.
	 * 
	 * @return whether the warning receiver is unregistered on pause
	 */
	public boolean isDisconnectOnPauseEnabled() {
		return disconnectOnPauseEnabled;
	}

	/**
	 * True means Session Timing Out dialog appears if user unresponsive.  False means bring up
	 * a notification if activity pauses.
	 * 
	 * @param disconnectOnPauseEnabled whether the warning receiver is unregistered on pause
	 */
	public void setDisconnectOnPauseEnabled(boolean disconnectOnPauseEnabled) {
		this.disconnectOnPauseEnabled = disconnectOnPauseEnabled;
	}
}
