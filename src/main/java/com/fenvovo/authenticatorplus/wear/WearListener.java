/*
 * Starts the phone app's StartupActivity when a paired wearable sends a message on
 * "/open_mobile_app"; messages on any other path are ignored.
 */
package com.fenvovo.authenticatorplus.wear;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.fenvovo.authenticatorplus.StartupActivity;

public class WearListener extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equals("/open_mobile_app")) {
            Intent intent = new Intent(this, StartupActivity.class);
            // A service context has no task of its own, so the activity must be started in a new
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
