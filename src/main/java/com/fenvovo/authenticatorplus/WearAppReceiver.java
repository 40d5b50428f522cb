/*
 * Requests a wear sync through SyncHelper on each broadcast it receives, ignoring the intent's
 * action and extras.
 */
package com.fenvovo.authenticatorplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvovo.authenticatorplus.sync.SyncHelper;

public class WearAppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SyncHelper.requestWearSync();
    }
}
