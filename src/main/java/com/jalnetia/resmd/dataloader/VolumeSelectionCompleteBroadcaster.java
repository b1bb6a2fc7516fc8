/*
 * Ignores its argument and, on each call, sends a local "PerformDrawerAction" broadcast to
 * in-process receivers registered with LocalBroadcastManager.
 */
package com.jalnetia.resmd.dataloader;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.jalnetia.resmd.ResmdCallBack;

public class VolumeSelectionCompleteBroadcaster implements ResmdCallBack<Object> {
    private Context context;

    public VolumeSelectionCompleteBroadcaster(Context context) {
        this.context = context;
    }

    @Override
    public void execute(Object param) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("PerformDrawerAction"));
    }
}
