/*
 * Syncs the authenticator's TOTP accounts to paired wearables and sends messages to them through
 * the Wearable data and message APIs. syncAccounts builds and connects its own client, hands it to
 * pushAccounts, and disconnects afterwards. pushAccounts turns each account bundle into a DataMap,
 * attaches a 36x36 PNG icon when it can, and writes one "/accounts" data item carrying the list,
 * the send time and a clock correction. broadcastMessage finds the connected node ids and sends a
 * byte payload to each one, while sendMessageAsync sends an empty message through a client owned
 * by the caller. The sync and send entry points stop early when the "wear_state" preference is
 * off.
 */
package com.fenvovo.authenticatorplus.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.fenvovo.authenticatorplus.AuthenticatorApplication;
import com.fenvovo.authenticatorplus.Preferences;
import com.fenvovo.authenticatorplus.SignInRequiredException;
import com.fenvovo.authenticatorplus.AppUtils;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.model.CustomLogo;
import com.fenvovo.authenticatorplus.ui.DateTimeUtils;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A single-constant enum used as a singleton through WearSync.INSTANCE; it has no fields, so calls
 * share no state through it.
 */
public enum WearSync {
    INSTANCE;

    /**
     * Reads the default preferences through the application context, so the caller's context does
     * not matter; if the preference was never written, sync counts as enabled.
     */
    public boolean isWearSyncEnabled() {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(AuthenticatorApplication.getAppContext());
        return prefs.getBoolean("wear_state", true);
    }

    /**
     * Connects a new API client and pushes the accounts through it
     *
     * @param context Context to use
     */
    public void syncAccounts(Context context) {
        //Service available
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS) {

            if (AccountStore.getAuthenticator() != null) {
                if (!isWearSyncEnabled()) {
                    Timber.d("Wear sync not enabled");
                    return;
                }
                GoogleApiClient apiClient = createApiClient(context);

                // Waits up to 30 seconds for the connection; like the other blocking waits in this
                // class, it must run off the main thread.
                ConnectionResult connectionResult =
                        apiClient.blockingConnect(30L, TimeUnit.SECONDS);
                try {
                    if (connectionResult.isSuccess()) {
                        pushAccounts(context, apiClient);
                    }
                } finally {
                    // The finally block disconnects the client even when pushAccounts throws or
                    // the connection fails.
                    apiClient.disconnect();
                }
            }
        }
    }

    /**
     * Pushes the accounts to the apiclient passed
     *
     * @param context   Context to use
     * @param apiClient Connected API client to be used to push the data.
     */
    public void pushAccounts(Context context, GoogleApiClient apiClient) {

        //Service available
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS) {


            // The Play services, authenticator and preference checks are repeated here because
            // callers may invoke this method directly with a client they connected themselves.
            if (AccountStore.getAuthenticator() != null) {
                if (!isWearSyncEnabled()) {
                    Timber.d("Wear sync not enabled");
                    return;
                }
                ArrayList<Bundle> accounts = AccountStore.getAuthenticator().getTotpBundles();

                // When the store returns null, nothing is written at all, not even an empty list.
                if (accounts != null) {

                    ArrayList<DataMap> accountItems = new ArrayList<>(accounts.size());
                    Timber.i("Total accounts to sync  %s", accounts.size());
                    CustomLogo entitySyncedCustomLogo = new CustomLogo();
                    String logos = Preferences.getCustomLogos();
                    if (logos != null) {
                        entitySyncedCustomLogo = new Gson().fromJson(logos, CustomLogo.class);
                    }
                    // Gson returns null for an empty JSON string, so this falls back to an empty
                    // logo set.
                    if (entitySyncedCustomLogo == null) {
                        entitySyncedCustomLogo = new CustomLogo();
                    }
                    boolean isCustomLogoSettingsPresent = !entitySyncedCustomLogo.logos.isEmpty();
                    for (Bundle account : accounts) {
                        DataMap dataItem = DataMap.fromBundle(account);
                        String issuer = account.getString("issuer", null);
                        // An icon is only looked up when there is an issuer or a custom logo map;
                        // an account with an empty issuer and no custom logos goes out without an
                        // icon.
                        if (AppUtils.isNotEmpty(issuer) || isCustomLogoSettingsPresent) {
                            String uuid = account.getString("uid");
                            String imageURL = null;
                            // A custom logo keyed by the account's "uid" takes precedence over the
                            // issuer-based image.
                            if (isCustomLogoSettingsPresent && entitySyncedCustomLogo.logos.containsKey(uuid)) {
                                //Use the custom logo
                                imageURL = entitySyncedCustomLogo.logos.get(uuid);

                            } else if (AppUtils.isNotEmpty(issuer)) {
                                //Get logo from web
                                imageURL = "https://logos.example/" + issuer + ".png";
                            }
                            if (imageURL != null) {
                                try {
                                    // Blocks on Glide until it has loaded the image and re-encoded
                                    // it as a 36x36 PNG at quality 100; the resulting bytes become
                                    // the "icon" asset.
                                    byte[] bytes = Glide.with(context)
                                                      .load(imageURL)
                                                      .asBitmap()
                                                      .toBytes(Bitmap.CompressFormat.PNG, 100)
                                                      .into(36, 36)
                                                      .get();
                                    dataItem.putAsset("icon", Asset.createFromBytes(bytes));

                                } catch (InterruptedException | ExecutionException e) {
                                    // If the load fails, the error is logged and the account is
                                    // still added without an icon.
                                    e.printStackTrace();
                                }
                            }
                        }
                        accountItems.add(dataItem);
                    }
                    SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(context);
                    // The long under the newer key is used unchanged; only the older int value is
                    // converted from minutes to milliseconds. For example, a stored 2 with no
                    // newer key gives 120000.
                    Long timeCorrectionMs =
                            prefs.getLong("timeCorrectionMinutes_new",
                                    (long) prefs.getInt("timeCorrectionMinutes", 0) * 60000L);
                    PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/accounts");
                    dataMapRequest.getDataMap().putDataMapArrayList("accounts", accountItems);
                    // The send time changes on every push, so each request differs from the one
                    // before even when the accounts are the same.
                    dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
                    dataMapRequest.getDataMap().putLong("timecorrection", timeCorrectionMs.longValue());
                    PutDataRequest request = dataMapRequest.asPutDataRequest();
                    // Waits up to 30 seconds for the data item to be stored; on a timeout the
                    // status reports failure.
                    DataApi.DataItemResult dataItemResult = Wearable.DataApi.putDataItem(
                            apiClient, request).await(30L, TimeUnit.SECONDS);

                    if (dataItemResult.getStatus().isSuccess()) {
                        Timber.i("Synced with wear");
                        // The last-sync timestamp is updated only when the put succeeds.
                        Preferences.setWearLastSync(DateTimeUtils.currentTimestamp());
                    } else {

                        Timber.i("Error in syncing with wear");
                    }

                }
            }

        }
    }

    /**
     * Unlike syncAccounts, this method skips the Play services check and waits up to one minute to
     * connect. A failed connection is reported as SignInRequiredException carrying the
     * ConnectionResult, and the client is disconnected in every case.
     */
    public void broadcastMessage(String message, Context context) throws SignInRequiredException {

        if (!isWearSyncEnabled()) {
            Timber.d("Wear sync not enabled");
            return;
        }
        GoogleApiClient apiClient = null;
        try {
            apiClient = createApiClient(context);
            ConnectionResult connectionResult =
                    apiClient.blockingConnect(1L, TimeUnit.MINUTES);
            if (connectionResult.isSuccess()) {
                Timber.i(
                        "successfully connected to play services");
                Collection<String> connectedNodes =
                        getConnectedNodeIds(apiClient);

                Timber.i(
                        "Number of nodes to send  %s",
                        connectedNodes.size());
                for (String nodeId : connectedNodes) {
                    // The payload is encoded with the platform default charset, which is UTF-8 on
                    // Android; each node gets the same bytes on "/cloud_to_wear".
                    sendMessage(apiClient, nodeId,
                            "/cloud_to_wear",
                            message.getBytes());

                }
            } else {
                throw new SignInRequiredException("error in connection" + connectionResult,
                        connectionResult);
            }
        } finally {
            if (apiClient != null) {
                apiClient.disconnect();
            }
        }
    }

    /**
     * Blocks to get connected nodes for the given GoogleApiClient
     *
     * @param apiClient GoogleApiClient to use
     * @return Set of connected node ids
     */
    public static Collection<String> getConnectedNodeIds(
            final GoogleApiClient apiClient) {
        // A failed or timed-out query leaves the set empty, so broadcastMessage then sends nothing
        // without raising an error.
        HashSet<String> connectedNodes = new HashSet<String>();
        NodeApi.GetConnectedNodesResult nodes =
                Wearable.NodeApi.getConnectedNodes(apiClient).await(
                        30L, TimeUnit.SECONDS);
        if (nodes != null && nodes.getStatus().isSuccess()) {
            for (Node node : nodes.getNodes()) {
                connectedNodes.add(node.getId());
            }
        }
        return connectedNodes;
    }

    /**
     * Blocks to send message to the node for the given GoogleApiClient
     *
     * @param apiClient GoogleApiClient to use
     * @param nodeId    the node id to send the message to
     */
    private static void sendMessage(final GoogleApiClient apiClient, String nodeId, String
            path, byte[] messageBytes) {
        MessageApi.SendMessageResult result =
                Wearable.MessageApi.sendMessage(apiClient, nodeId,
                        path, messageBytes).await(
                        30L, TimeUnit.SECONDS);

        // A failed send is only logged, so broadcastMessage moves on to the next node.
        if (!result.getStatus().isSuccess()) {
            Timber.i("Error in sending message to wear");
        }
    }

    /**
     * Does not block and does not connect or disconnect; the caller owns the client. The message
     * goes to the path with no payload. It does nothing if the client is null or not
     * connected.
     */
    public static void sendMessageAsync(GoogleApiClient apiClient, String nodeId, String path) {
        if (!WearSync.INSTANCE.isWearSyncEnabled()) {
            Timber.d("Wear sync not enabled");
            return;
        }
        if (apiClient != null && apiClient.isConnected()) {
            // The callback fires later, and only failures are logged with their status code; the
            // caller is never told the outcome.
            Wearable.MessageApi.sendMessage(apiClient, nodeId, path, null).setResultCallback(
                    new ResultCallback<MessageApi.SendMessageResult>() {
                        @Override
                        public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                            if (!sendMessageResult.getStatus().isSuccess()) {
                                // Log an error
                                Timber.e(
                                        "Failed to send message with status code: "
                                                + sendMessageResult.getStatus().getStatusCode());
                            }
                        }
                    }
            );
        }

    }

    /**
     * Each call builds a new client that is not yet connected, with only the Wearable API added;
     * the caller must connect and disconnect it.
     */
    private GoogleApiClient createApiClient(Context context) {
        return new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
    }
}
