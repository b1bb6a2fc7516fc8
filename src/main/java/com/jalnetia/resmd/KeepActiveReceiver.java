package com.jalnetia.resmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcast sent when the "session inactive" notification is tapped and pushes the
 * inactivity timeout back, as the warning dialog's OK button does.
 */
public class KeepActiveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		((ResMDApplication) context.getApplicationContext()).resetTimeout();
	}
}
