package com.jalnetia.resmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the tap on the inactivity notification and pushes the session timeout back, as the
 * warning dialog's OK button does.
 */
public class KeepActiveReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		((ResMDApplication) context.getApplicationContext()).resetTimeout();
	}
}
