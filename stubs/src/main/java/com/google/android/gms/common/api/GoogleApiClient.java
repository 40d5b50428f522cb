// Stand-in for Google Play services (play-services-base): com.google.android.gms.common.api.GoogleApiClient
// with Builder, ConnectionCallbacks and OnConnectionFailedListener. The stand-in connects at once:
// connect() reports onConnected on the main looper, blockingConnect returns SUCCESS. A client given
// scopes needs a signed-in account: while the system property "gms.account.name" (the account, see
// Plus) is empty, it fails with SIGN_IN_REQUIRED, whose resolution is the account picker's intent.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    private final Context context;
    private final Set<Api<?>> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final boolean needsAccount;
    private volatile boolean connected;
    private volatile boolean connecting;
    private int generation;

    GoogleApiClient(Context context, Set<Api<?>> apis, List<ConnectionCallbacks> connectionCallbacks,
                    List<OnConnectionFailedListener> failedListeners, boolean needsAccount) {
        this.context = context;
        this.apis = apis;
        this.connectionCallbacks = connectionCallbacks;
        this.failedListeners = failedListeners;
        this.needsAccount = needsAccount;
    }

    /** SUCCESS, or SIGN_IN_REQUIRED with the account picker as resolution when no account is signed in. */
    private ConnectionResult signInResult() {
        // Unlike Play services, no real sign-in happens: a client with scopes fails only when
        // "gms.account.name" is set to an empty value.
        if (needsAccount && System.getProperty("gms.account.name", "Local user").isEmpty()) {
            Intent picker = new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
            return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                    PendingIntent.getActivity(context, 0, picker, PendingIntent.FLAG_IMMUTABLE));
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        final int current;
        synchronized (this) {
            if (connected || connecting) {
                return;
            }
            connecting = true;
            current = ++generation;
        }
        // Unlike Play services, which binds to its service, this only posts the outcome to the
        // main looper; a disconnect or blockingConnect before it runs bumps generation, so the
        // result is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final ConnectionResult result = signInResult();
                synchronized (GoogleApiClient.this) {
                    if (current != generation || !connecting) {
                        return;
                    }
                    if (!result.isSuccess()) {
                        connecting = false;
                    } else {
                        markConnected();
                    }
                }
                if (!result.isSuccess()) {
                    for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                    return;
                }
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    // Callbacks never get onConnectionSuspended from this client, unlike Play
                    // services when its service dies.
                    callbacks.onConnected(null);
                }
            }
        });
    }

    /**
     * Ignores the timeout and returns at once, where Play services waits up to it.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        ConnectionResult result = signInResult();
        synchronized (this) {
            generation++;
            if (result.isSuccess()) {
                markConnected();
            }
        }
        return result;
    }

    private void markConnected() {
        connecting = false;
        connected = true;
    }

    public synchronized void disconnect() {
        generation++;
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean hasConnectedApi(Api<?> api) {
        return connected && apis.contains(api);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final Set<Api<?>> apis = new HashSet<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private boolean needsAccount;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.add(api);
            return this;
        }

        /**
         * The scopes are dropped and, unlike addScope, do not set needsAccount; Play services adds
         * them to the client.
         */
        public Builder addApiIfAvailable(Api<? extends Api.ApiOptions.NotRequiredOptions> api, Scope... scopes) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            needsAccount = true;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis, connectionCallbacks, failedListeners, needsAccount);
        }
    }
}
