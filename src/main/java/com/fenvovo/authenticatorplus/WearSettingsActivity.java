/*
 * Hosts the Wear settings screen. It connects a GoogleApiClient to the Wearable API between
 * onStart and onStop and tracks whether any watch node is connected. Preference clicks from the
 * nested fragment reach handlePreferenceClick, which starts background tasks to open the app on
 * the watch, sync accounts or send the show-PIN setting. Connection failures go through Play
 * services dialogs guarded by isInResolution, which survives recreation through the saved state
 * bundle. Node callbacks refresh the status and last-synced summaries in the fragment.
 */
package com.fenvovo.authenticatorplus;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.perf.metrics.AppStartTrace;
import timber.log.Timber;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.activity.BaseActivity2;
import com.fenvovo.authenticatorplus.ui.DateTimeUtils;
import com.fenvovo.authenticatorplus.ui.UiHelper;
import com.fenvovo.authenticatorplus.wear.WearSync;

import java.util.Collection;
import java.util.List;

public class WearSettingsActivity extends BaseActivity2 implements
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    NodeApi.NodeListener, PreferenceClickListener {

  private GoogleApiClient apiClient;
  /**
   * True while a resolution activity or error dialog for a connection failure is up, so
   * onConnectionFailed does not open another one.
   */
  private boolean isInResolution;
  private WearSettingsFragment settingsFragment;
  /**
   * Set from the connected node list and the peer callbacks; it gates the open and sync actions.
   */
  private boolean isConnected = false;
  /**
   * Set only in onConnectionFailed and never cleared; it makes the show-PIN toggle revert instead
   * of sending.
   */
  private boolean wearApiUnavailable = false;

  @Override
  protected int getLayoutId() {
    return R.layout.wear_settings_layout;
  }

  @Override
  public void onCreate(Bundle bundle) {
    AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.WearSettingsActivity");
    super.onCreate(bundle);
    // A restored bundle carries the flag saved in onSaveInstanceState, so a pending resolution is
    // not started again after recreation.
    isInResolution = bundle != null && bundle.getBoolean("is_in_resolution", false);
    // Found by id through the fragment manager; the status updates below write their summaries
    // through it.
    settingsFragment = (WearSettingsFragment) getFragmentManager()
        .findFragmentById(R.id.wear_settings_fragment);
    // The client is only built here; onStart connects it and onStop disconnects it.
    apiClient = new GoogleApiClient.Builder(this)
        .addApi(Wearable.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
  }

  @Override
  public boolean handlePreferenceClick(PreferenceScreen preferenceScreen,
      Preference preference) {

    // Stays true unless the preference has no key or the show-PIN toggle has to be reverted.
    boolean handled = true;

    if (preference == null || preference.getKey() == null) {

      handled = false;

    } else {
      // Play services is checked on every click, and when it is missing checkPlayServices may show
      // its own dialog as well as the snackbar.
      if (!checkPlayServices()) {
        SnackbarUtil.showError(this, R.string.google_play_services_not_available);
      } else {
        String key = preference.getKey();

        Timber.d("key  %s", key);

        switch (key) {
          case "open_in_wear":

            if (!isConnected) {
              SnackbarUtil.showError(this, R.string.wear_not_connected);
            } else {
              // KITKAT and newer run the task with execute(), while older releases pass the thread
              // pool executor explicitly; either way sendOpenOnWear runs off the UI thread.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                new OpenOnWearTask().execute();
              } else {
                new OpenOnWearTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
              }

            }

            break;

          case "sync_now":

            if (!isConnected) {
              SnackbarUtil.showError(this, R.string.wear_not_connected);
            } else {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                new SyncWearTask().execute();
              } else {
                new SyncWearTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
              }
            }

            break;
          case "wear_security_show_pin":

              // Without the Wearable API the checkbox, already toggled by the click, is flipped
              // back so it shows and stores its earlier value, and no task is started.
              if (wearApiUnavailable) {
              SnackbarUtil.showError(this, R.string.wear_not_connected);
              handled = false;
              ((CheckBoxPreference) preference).setChecked(!((CheckBoxPreference) preference).isChecked());
            } else {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The new checked state is sent to the watch in the background;
                // AppUtils.notifyBackupDataChanged runs after the task is started, not after it
                // finishes.
                new SaveSettingsTask().execute(((CheckBoxPreference) preference).isChecked());
              } else {
                new SaveSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    ((CheckBoxPreference) preference).isChecked());
              }
              AppUtils.notifyBackupDataChanged();
            }

              break;
          default:
              break;
        }
      }
    }

    return handled;

  }

  @Override
  protected void onStart() {
    AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.WearSettingsActivity");
    super.onStart();
    if (!checkPlayServices()) {
      SnackbarUtil.showError(this, R.string.google_play_services_not_available);
    } else {
      apiClient.connect();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (apiClient != null) {
      apiClient.disconnect();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("is_in_resolution", isInResolution);
  }

  @Override
  protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
    super.onActivityResult(requestCode, responseCode, intent);
    switch (requestCode) {
      // Request code 1 serves both startResolutionForResult and the error dialogs; any result
      // clears isInResolution, but only RESULT_OK retries the connection.
      case 1:
        isInResolution = false;
        if (responseCode == RESULT_OK) {
          //reconnect client
          reconnectClient();
        }
        break;
      default:
        break;
    }
  }

  private void reconnectClient() {
    apiClient.connect();
  }

  @Override
  public void onConnected(Bundle bundle) {
    // Registers for peer connect and disconnect callbacks, then asks for the current node list so
    // the status also reflects watches that were already connected.
    Wearable.NodeApi.addListener(apiClient, this);

    Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(
        new ResultCallback<NodeApi.GetConnectedNodesResult>() {
      @Override
      public void onResult(NodeApi.GetConnectedNodesResult result) {
        List<Node> nodes = result.getNodes();
        Timber.d("Number of connected nodes at present  %s", nodes.size());
        // Any nonempty list counts as connected; for example one paired watch gives "Connected".
        updateConnectionStatus(!nodes.isEmpty());
        updateLastSynced();
      }
    });
  }

  @Override
  public void onConnectionSuspended(int cause) {
    reconnectClient();
  }

  @Override
  public void onConnectionFailed(ConnectionResult result) {
    // 16: the requested API is not available on this device
    if (result.getErrorCode() == 16) {
      wearApiUnavailable = true;
    } else if (!isInResolution) {
      // The flag is set before the resolution starts so another failure in the meantime is
      // ignored; if the intent can't be sent, the client simply reconnects.
      if (result.hasResolution()) {
        try {
          isInResolution = true;
          result.startResolutionForResult(this, 1);
        } catch (IntentSender.SendIntentException e) {
          reconnectClient();
        }
      } else {
        // Without a resolution Play services shows an error dialog, and cancelling it clears the
        // flag so a later failure can show a dialog again.
        GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 1,
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                isInResolution = false;
              }
            }).show();
        isInResolution = true;
      }
    }
  }

  /**
   * Returns true only on SUCCESS; a user-resolvable error also shows the Play services dialog with
   * request code 1, and any other error is only logged.
   */
  private boolean checkPlayServices() {
    boolean okay = false;
    GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
    int resultCode = availability.isGooglePlayServicesAvailable(this);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (availability.isUserResolvableError(resultCode)) {
        availability.getErrorDialog(this, resultCode,
            1).show();
      } else {
        Timber.d("This device is not supported.");
      }
    } else {
      okay = true;
    }

    return okay;
  }

  private void updateConnectionStatus(boolean isConnected) {

    this.isConnected = isConnected;

    settingsFragment.setStatusSummary("status", isConnected ? "Connected" : "Disconnected");
  }

  private void updateLastSynced() {
    // When formatDate gives an empty string, the summary reads "Never".
    String lastSyncDate = DateTimeUtils.formatDate(Preferences.getWearLastSync());
    settingsFragment.setStatusSummary("last_synced",
        AppUtils.isNotEmpty(lastSyncDate) ? lastSyncDate : "Never");
  }

  @Override
  public void onPeerConnected(Node node) {
    // The status update is posted to the UI thread because it changes a preference summary.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        updateConnectionStatus(true);
      }
    });
  }

  @Override
  public void onPeerDisconnected(Node node) {
    // Another node may still be connected, so the node list decides. The result arrives on the UI
    // thread.
    Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(
        new ResultCallback<NodeApi.GetConnectedNodesResult>() {
      @Override
      public void onResult(NodeApi.GetConnectedNodesResult result) {
        updateConnectionStatus(!result.getNodes().isEmpty());
      }
    });
  }

  @Override
  protected void onResume() {
    AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.WearSettingsActivity");

    super.onResume();
  }

  /**
   * Loads the wear_enabled preferences, forwards every tree click to the hosting activity and lets
   * the activity set summaries by key.
   */
  public static class WearSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      addPreferencesFromResource(R.xml.wear_enabled);

      final AccountDb accountDb = AccountStore.getAccountDb();

      if (accountDb == null) {
          AppUtils.openStartupActivity(getActivity());
      } else {
        final boolean existsBnetAccounts = accountDb.hasBnetAccounts();
        final boolean existsHotpAccounts = accountDb.hasHotpAccounts();
        // The not-supported warning is kept only when a Bnet or HOTP account exists; the null
        // check keeps removal from failing when the key is absent.
        if (!existsBnetAccounts && !existsHotpAccounts && findPreference("wear_not_supported_warning") != null) {
          getPreferenceScreen().removePreference(findPreference("wear_not_supported_warning"));
        }
      }
    }

    @Override public void onResume() {
      super.onResume();
    }

    public void setStatusSummary(String preferenceKey, String status) {
      Preference pref = findPreference(preferenceKey);
      pref.setSummary(status);
    }

    /**
     * The host must implement PreferenceClickListener or the cast fails; whether the click is
     * consumed follows the superclass result.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
        Preference preference) {
      ((PreferenceClickListener) getActivity())
          .handlePreferenceClick(preferenceScreen, preference);
      return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

  }

  private class OpenOnWearTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... args) {
      return sendOpenOnWear(args);
    }

    protected Void sendOpenOnWear(Void... args) {
      // Sends the "/start-activity" path to each connected node id through
      // WearSync.sendMessageAsync; no send result is checked here.
      Collection<String> nodes = WearSync.getConnectedNodeIds(apiClient);

      Timber.d("Number of nodes to send  %s", nodes.size());

      for (String node : nodes) {
        WearSync.sendMessageAsync(apiClient, node, "/start-activity");
      }

      return null;
    }
  }

  class SyncWearTask extends AsyncTask<Void, Void, Integer> {
    @Override
    protected Integer doInBackground(Void... args) {
      return syncWithWear(args);
    }

    @Override
    protected void onPostExecute(Integer result) {
      onSyncResult(result);
    }

    /**
     * Always returns 1, so the check in onSyncResult against -1 passes and the last-synced summary
     * is refreshed on the UI thread after the sync call returns.
     */
    protected Integer syncWithWear(Void... args) {
        WearSync.INSTANCE.syncAccounts(WearSettingsActivity.this);
      return 1;
    }

    protected void onSyncResult(Integer result) {
      if (result != -1) {
        updateLastSynced();
      }
    }
  }

  private class SaveSettingsTask extends AsyncTask<Boolean, Void, Void> {

    ProgressDialog progressDialog;

    @Override
    protected Void doInBackground(Boolean... args) {
      return sendSettings(args);
    }

    @Override
    protected void onPostExecute(Void result) {
      dismissProgress(result);
    }

    @Override
    protected void onPreExecute() {

      // Shown on the UI thread before doInBackground starts and dismissed in onPostExecute.
      progressDialog = UiHelper.createProgressDialog(WearSettingsActivity.this,
          R.string.please_wait);

      progressDialog.show();

    }

    protected Void sendSettings(Boolean... args) {
      PutDataMapRequest dataMap = PutDataMapRequest.create("/settings");

      // The setting goes under SETTINGS_SHOW_ALWAYS_KEY in a data map at "/settings", and its
      // serialized bytes are then sent as a message payload rather than put as a data item.
      dataMap.getDataMap().putBoolean("SETTINGS_SHOW_ALWAYS_KEY", args[0].booleanValue());
      PutDataRequest request = dataMap.asPutDataRequest();

      MessageApi.SendMessageResult result = null;

      Collection<String> nodes = WearSync.getConnectedNodeIds(apiClient);

      Timber.d("Number of nodes to send  %s", nodes.size());

      for (String node : nodes) {
        // await() blocks until each send completes, which is why this runs in doInBackground;
        // nodes are sent to one after another and each status is only logged.
        result = Wearable.MessageApi.sendMessage(apiClient, node, "/settings",
            request.getData()).await();
        if (result.getStatus().isSuccess()) {
          Timber.d("Success");
        } else {
          Timber.d("failure");
        }
      }

      return null;
    }

    protected void dismissProgress(Void result) {
      // Any exception from dismiss is swallowed so onPostExecute finishes even if the dialog can
      // no longer be dismissed.
      try {
        progressDialog.dismiss();
      } catch (Exception ignored) {

      }
    }
  }
}
