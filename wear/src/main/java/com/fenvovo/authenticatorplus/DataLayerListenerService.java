/*
 * Runs as a background wearable listener, so data-layer traffic is handled even when no activity
 * is open. It keeps its own GoogleApiClient, connected in onCreate and disconnected in onDestroy.
 * Data changes at "/count" are only printed. Messages at "/cloud_to_wear" and "/start-activity"
 * open WearActivity; the first also passes a lower-cased issuer so the activity can move to that
 * card. "/settings" messages store the show-always flag in WearSettings, which WearActivity reads
 * when it decides whether to show codes.
 */
package com.fenvovo.authenticatorplus;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import timber.log.Timber;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import com.fenvovo.authenticatorplus.importer.WearSettings;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Listens to DataItems and Messages.
 */
public class DataLayerListenerService extends WearableListenerService {

    /**
     * Connected in onCreate; onDataChanged waits for it if the connection is not yet up.
     */
    GoogleApiClient apiClient;

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient =
                new GoogleApiClient.Builder(this)
                        .addApi(Wearable.API)
                        .build();
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        apiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        // Freezing copies the events so they stay usable after the buffer is released on the next
        // line.
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
        dataEvents.release();

        // Blocks for up to 30 seconds only when the client is not already connected; if that
        // fails, every event in this batch is dropped.
        if (!apiClient.isConnected() && !apiClient.blockingConnect(30, TimeUnit.SECONDS).isSuccess()) {
            Log.e("DataLayerListenerServic", "DataLayerListenerService failed to connect to GoogleApiClient.");
            return;
        }

        for (DataEvent event : events) {
            Uri uri = event.getDataItem().getUri();
            String path = uri.getPath();
            Timber.d("onDataChanged - " + path + " from  " + uri.getHost());

            // Only "/count" items are read, and their "message" string is only printed.
            if ("/count".equals(path)) {

                String message = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getString("message");

               System.out.println("message is " + message);
            }

        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        if (path.equals("/cloud_to_wear")) {
            Intent startIntent = new Intent(this, WearActivity.class);
            // The payload bytes are decoded with the platform default charset and lower-cased, to
            // match the lower-cased issuer names WearActivity compares against.
            startIntent.putExtra("ISSUER_TO_SHOW",  new String(messageEvent.getData()).toLowerCase());
            // A service context has no task of its own, so the activity has to be started in a new
            // task.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
        }else if(path.equals("/start-activity")){
            Intent startIntent = new Intent(this, WearActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);

        }else  if(path.equals("/settings")){

            // The payload is a serialized DataMap, not plain text as on the "/cloud_to_wear" path.
            final DataMap dataMapItem =
                    DataMap.fromByteArray(messageEvent.getData());
            // A missing key reads as false, which turns show-always off.
            boolean showAlwaysInWear=   dataMapItem.getBoolean("SETTINGS_SHOW_ALWAYS_KEY", false);
            Timber.d("showAlways" + showAlwaysInWear);
            WearSettings.INSTANCE.setShowAlways(showAlwaysInWear);

        }

    }

    @Override
    public void onPeerConnected(Node node) {

        if (!node.getId().equals("cloud")) {

        }

    }

    @Override
    public void onPeerDisconnected(Node node) {

    }

    @Override
    public void onConnectedNodes(List<Node> nodes) {

    }
}
