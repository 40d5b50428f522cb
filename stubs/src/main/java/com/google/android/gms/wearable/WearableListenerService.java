// Stand-in for Google Play services (play-services-wearable, the Wear data layer): com.google.android.gms.wearable.WearableListenerService.
// The stand-in data layer (LocalDataLayer) calls an app's listener service on its own thread for the
// messages, data changes and peer changes that reach this node.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public abstract class WearableListenerService extends Service
        implements DataApi.DataListener, MessageApi.MessageListener, NodeApi.NodeListener {

    @Override
    public void onCreate() {
        super.onCreate();
        LocalDataLayer.INSTANCE.serviceCreated(this);
    }

    @Override
    public void onDestroy() {
        LocalDataLayer.INSTANCE.serviceDestroyed(this);
        super.onDestroy();
    }

    /** Used by the stand-in data layer when it creates the app's service itself. */
    void attachForDelivery(Context base) {
        attachBaseContext(base);
        onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    }

    public void onConnectedNodes(List<Node> connectedNodes) {
    }
}
