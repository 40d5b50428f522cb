/*
 * Runs cloud sync setup and sign-out for two providers. CloudSettingsFragment reads
 * SyncHelper.getSyncProvider() to decide which rows to show. It keeps its account row and category
 * in static fields and passes each click to handlePreferenceClick. Google flows check Play
 * Services and the network, record a pendingAction and call startSignIn; onConnected(Bundle) then
 * switches the provider, unlinks Dropbox or revokes access. The Dropbox flow leaves the app
 * through DropboxSync.startAuth, and onResume finishes it via refreshSyncState. Successful setup
 * runs SyncSetupTask, which exports the database, requests a manual sync and returns to
 * AuthenticatorActivity, as each successful sign-out also does.
 */
package com.fenvovo.authenticatorplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.core.DbxException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.common.api.ResultCallback;

import java.io.IOException;

import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.activity.BaseActivity2;
import com.fenvovo.authenticatorplus.c.DropboxSync;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import com.fenvovo.authenticatorplus.sync.SyncHelper;
import com.fenvovo.authenticatorplus.ui.DateTimeUtils;
import com.fenvovo.authenticatorplus.ui.UiHelper;

import timber.log.Timber;

/**
 * Settings screen for cloud sync. It picks Dropbox or Google Drive as the provider, edits the
 * device name and signs out. Clicks reach onPreferenceClick from CloudSettingsFragment. Google
 * steps are deferred: pendingAction records the step, and onConnected(Bundle) runs it.
 */
public class CloudConnectActivity extends BaseActivity2
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PreferenceClickListener {

    /**
     * Bundle key that keeps mResolvingError across recreation. This stops a second resolution from
     * starting, and stops onStart from calling apiClient.connect() while one is still open.
     */
    private static final String KEY_IN_RESOLUTION = "is_in_resolution";
    /**
     * Keys of the sign-out rows that CloudSettingsFragment adds for the current provider;
     * handlePreferenceClick matches clicks against them.
     */
    private static final String KEY_GDRIVE_SIGNOUT = "KEY_GDRIVE_SIGNOUT";
    private static final String KEY_DROPBOX_SIGNOUT = "KEY_DROPBOX_SIGNOUT";

    /**
     * Dialog ids.
     */
    private static final int PROGRESS_DIALOG = 0;
    private static final int DIALOG_TITLE_EDIT = 1;

    /**
     * Request code for auto Google Play Services error resolution.
     */
    private static final int REQUEST_CODE_RESOLUTION = 1;
    /**
     * Passed to the Play Services error dialog in checkPlayServices; onActivityResult only has a
     * case for REQUEST_CODE_RESOLUTION, so a result with this code falls through its switch.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Sync providers.
     */
    private static final int SYNC_NOT_SET = -1;
    /**
     * Compared with SyncHelper.getSyncProvider() and written through Preferences.setSyncProvider;
     * the fragment's literal -1 check is the same value as SYNC_NOT_SET.
     */
    private static final int SYNC_DROPBOX = 1;
    private static final int SYNC_GDRIVE = 2;

    /**
     * Actions run once the Google API client is connected.
     */
    private static final int ACTION_GOOGLE_UPDATE_DEVICE = 1;
    private static final int ACTION_GOOGLE_LINK_DEVICE = 2;
    private static final int ACTION_GOOGLE_SIGNIN = 3;
    private static final int ACTION_GOOGLE_PLUS_SIGNOUT = 4;

    /**
     * Static so that the static AccountNameLoadTask can reach them; CloudSettingsFragment.onCreate
     * overwrites both, so they point at the rows of the most recently created fragment.
     */
    private static Preference accountPreference;
    private static PreferenceCategory syncCategory;

    /**
     * Static, so it would carry over between instances; onCreate resets it to false. link_device
     * proceeds only while it is false, and unlink_device only while it is true.
     */
    private static boolean syncInProgress;
    private static int requestCode = 5;

    /**
     * Google API client.
     */
    private GoogleApiClient apiClient;

    /**
     * True from the moment a resolution or error dialog is started until its result; while true,
     * onConnectionFailed ignores failures and onStart does not connect. Each preference click and
     * each REQUEST_CODE_RESOLUTION result clears it.
     */
    private boolean mResolvingError;
    /**
     * Filled with the stored registration id when unlink_device is clicked while syncInProgress is
     * true.
     */
    private String unlinkToken;
    /**
     * Holds one of the ACTION_ values and stays set after onConnected(Bundle) has run it.
     */
    private int pendingAction;
    private int retryCount = 0;

    /**
     * Called when the activity is starting. Restores the activity state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hands this activity's class name to the Firebase Performance app-start trace as its
        // onCreate time; onStart and onResume do the same for their stages.
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.CloudConnectActivity");

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored so that a rotation during resolution neither opens a second resolution nor
            // lets onStart call apiClient.connect().
            mResolvingError = savedInstanceState.getBoolean(KEY_IN_RESOLUTION, false);
        }
        // Each new instance starts with no sync in progress, whatever an earlier instance left in
        // this static.
        syncInProgress = false;
        // Only builds the client; the connection starts in onStart (Drive provider) or in
        // startSignIn, and its results come back to this activity's onConnected,
        // onConnectionSuspended and onConnectionFailed.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addApi(Plus.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.cloud_settings_layout;
    }

    @Override
    protected void onResume() {
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.CloudConnectActivity");
        super.onResume();
        // isAuthStarted stays true after startAuth sends the user to Dropbox, so coming back to
        // this activity is where the auth result is collected.
        if(DropboxSync.INSTANCE.isAuthStarted()) {
            refreshSyncState();
        }
    }


    /**
     * Calls finishAuth first, then checks isAuthStarted again. If the auth is over, the linked
     * state is stored; when linked, the sign-in-again flag is cleared, Dropbox becomes the
     * provider and SyncSetupTask exports and syncs. If the auth still counts as started, only the
     * progress dialog is closed.
     */
    private void refreshSyncState() {
        DropboxSync.INSTANCE.finishAuth();
        if(!DropboxSync.INSTANCE.isAuthStarted()) {
            Preferences.setDbxLinked(this, DropboxSync.INSTANCE.isLinked());

            if(DropboxSync.INSTANCE.isLinked()) {
                Preferences.setDropboxSigninAgain(false);
                Preferences.setSyncProvider(SYNC_DROPBOX);

                // On API 19 and up the task goes to AsyncTask's default executor; below that it is
                // sent to the shared thread pool explicitly.
                if(Build.VERSION.SDK_INT >= 19) {
                    new SyncSetupTask().execute();
                }else{
                    new SyncSetupTask()
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else {
            try {
                // dismissDialog throws IllegalArgumentException when no dialog with that id was
                // ever shown, which is swallowed here.
                dismissDialog(PROGRESS_DIALOG);
            }catch(Exception E) {

            }
        }
    }

    @Override
    public boolean handlePreferenceClick(PreferenceScreen preferenceScreen, Preference preference) {

        // A null preference or key, or the user name row, is ignored. The method returns false on
        // every path, and the fragment ignores the return value anyway.
        if(preference ==null || preference.getKey() == null ||  preference.getKey().equals("cloud_user_name")) {
            return false;
        }

        final String key = preference.getKey();
        // Cleared so that a click made after an earlier resolution can start a new one in
        // onConnectionFailed.
        mResolvingError = false;

        // Google branches keep this order: Play Services check, then network check, then
        // pendingAction. pendingAction must be set before startSignIn, which may call onConnected
        // synchronously.
        switch (key) {

            // Google sign-out: onConnected clears the default account, revokes access and resets
            // the stored provider data before returning to AuthenticatorActivity.
            case KEY_GDRIVE_SIGNOUT:
                if (!checkPlayServices()) {
                    SnackbarUtil.showError(this, R.string.google_play_services_not_available);
                } else if (! AppUtils.isNetworkConnected(CloudConnectActivity.this)) {
                    SnackbarUtil.showError(CloudConnectActivity.this, R.string.internet_not_available);
                } else {
                    pendingAction = ACTION_GOOGLE_PLUS_SIGNOUT;
                    startSignIn();
                    showDialog(PROGRESS_DIALOG);
                }
                break;
            // No Play Services or network check here; DropboxSignOutTask shows the progress dialog
            // itself and reports failure with a snackbar.
            case KEY_DROPBOX_SIGNOUT:
                new DropboxSignOutTask().execute();
                break;
            // Only opens the edit dialog; its OK button starts sign-in only if a pendingAction is
            // still set.
            case "device_name":
                if (!checkPlayServices()) {
                    SnackbarUtil.showError(this, R.string.google_play_services_not_available);
                } else if (! AppUtils.isNetworkConnected(CloudConnectActivity.this)) {
                    SnackbarUtil.showError(CloudConnectActivity.this, R.string.internet_not_available);
                } else {
                    showDialog(DIALOG_TITLE_EDIT);
                }
                break;
            // Moving from Dropbox: ACTION_GOOGLE_UPDATE_DEVICE makes onConnected set Drive as the
            // provider and unlink Dropbox on a background thread.
            case "cloud_sync_move":
                if (!checkPlayServices()) {
                    SnackbarUtil.showError(this, R.string.google_play_services_not_available);
                } else if (! AppUtils.isNetworkConnected(CloudConnectActivity.this)) {
                    SnackbarUtil.showError(CloudConnectActivity.this, R.string.internet_not_available);
                } else {
                    pendingAction = ACTION_GOOGLE_UPDATE_DEVICE;
                    startSignIn();
                    showDialog(PROGRESS_DIALOG);
                }
                break;
            case "cloud_sync_setup_gdrive":
                if (!checkPlayServices()) {
                    SnackbarUtil.showError(this, R.string.google_play_services_not_available);
                } else if (! AppUtils.isNetworkConnected(CloudConnectActivity.this)) {
                    SnackbarUtil.showError(CloudConnectActivity.this, R.string.internet_not_available);
                } else {
                    pendingAction = ACTION_GOOGLE_SIGNIN;
                    startSignIn();
                    showDialog(PROGRESS_DIALOG);
                }
                break;
            // Dropbox setup needs only a network connection; Play Services is not checked.
            case "cloud_sync_setup_dropbox":
                if (AppUtils.isNetworkConnected(CloudConnectActivity.this)) {
                    showDropboxLinkDialog();
                } else {
                    SnackbarUtil.showError(CloudConnectActivity.this, R.string.internet_not_available);
                }
                break;
            case "cloud_sync_status":
                // Shows the in-memory sync log text in a dialog with a single OK button.
                new MaterialDialog.Builder(CloudConnectActivity.this)
                .content(AppLog.LOG.toString())
                        .positiveText(R.string.ok).show();
                break;
            case "cloud_sync_provider":
                // Re-authenticates only when the current provider's sign-in-again flag is set;
                // otherwise, or with no provider, the click does nothing.
                switch (SyncHelper.getSyncProvider()) {
                    case SYNC_DROPBOX:
                        if(Preferences.isDropboxSigninAgain()) {
                            DropboxSync.INSTANCE.startAuth(CloudConnectActivity.this);
                        }
                        break;
                    case SYNC_GDRIVE:
                        if(Preferences.isGdriveSigninAgain()) {
                            if (!checkPlayServices()) {
                                SnackbarUtil.showError(this, R.string.google_play_services_not_available);
                            } else if (! AppUtils.isNetworkConnected(CloudConnectActivity.this)) {
                                SnackbarUtil.showError(CloudConnectActivity.this, R.string.internet_not_available);
                            } else {
                                pendingAction = ACTION_GOOGLE_SIGNIN;
                                startSignIn();
                                showDialog(PROGRESS_DIALOG);
                            }
                        }

                        break;
                }
                break;
            // Unlike the other Google branches, there is no network check here, and the device
            // model overwrites the stored device name before sign-in.
            case "link_device":
                if (!checkPlayServices()) {
                    SnackbarUtil.showError(this, R.string.google_play_services_not_available);
                } else if (! syncInProgress){
                    pendingAction = ACTION_GOOGLE_LINK_DEVICE;
                    Preferences.setGcmDevName(AppUtils.getDeviceModel());
                    startSignIn();
                    showDialog(PROGRESS_DIALOG);
                }
                break;
            // Only shows the progress dialog and records the registration token; no sign-in starts
            // from this branch.
            case "unlink_device":
                if (!checkPlayServices()) {
                    SnackbarUtil.showError(this, R.string.google_play_services_not_available);
                } else if (! AppUtils.isNetworkConnected(CloudConnectActivity.this)) {
                    SnackbarUtil.showError(CloudConnectActivity.this, R.string.internet_not_available);
                } else if (syncInProgress){
                    showDialog(PROGRESS_DIALOG);
                    unlinkToken = Preferences.getRegistrationId();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Called when the Activity is made visible.
     * Connects to Play Services when Google Drive is the sync provider
     * and no error resolution is running.
     */
    @Override
    protected void onStart() {
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.CloudConnectActivity");
        super.onStart();
        // Outside these conditions, startSignIn calls apiClient.connect() on demand.
        if (!mResolvingError && (SyncHelper.getSyncProvider() == SYNC_GDRIVE)) {
            apiClient.connect();
        }
    }

    /**
     * Called when activity gets invisible. Connection to Play Services needs to
     * be disconnected as soon as an activity is invisible.
     */
    @Override
    protected void onStop() {

        // Disconnecting drops the connection that startSignIn reuses. A pendingAction still set at
        // that point runs again after onStart reconnects, but only when Drive is already the
        // provider.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IN_RESOLUTION, mResolvingError);
    }


    /**
     * Handles Google Play Services resolution callbacks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_RESOLUTION:
                // Both startResolutionForResult and the error dialog use REQUEST_CODE_RESOLUTION.
                // On RESULT_OK the client reconnects and onConnected runs the pendingAction.
                // Otherwise only the progress dialog closes, and pendingAction stays set.
                mResolvingError = false;
                if (resultCode == RESULT_OK) {
                    connectApiClient();
                } else {
                    // error
                    try {
                        dismissDialog(PROGRESS_DIALOG);
                    }catch(Exception E) {

                    }
                }
                break;
        }
    }




    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Activity caches each dialog built here by id. PROGRESS_DIALOG is reused, while the edit
        // dialog is removed after a non-blank OK, so the next opening rebuilds it with the current
        // name. Cancel only hides it, so it reopens with the old text.
        if(id == PROGRESS_DIALOG) {
            dialog = UiHelper.createProgressDialog(this, R.string.please_wait);
        } else if(id == DIALOG_TITLE_EDIT) {
            final View v = LayoutInflater.from(this).inflate(R.layout.layout_edit_devicename, null);
            final EditText nameInput = (EditText)v.findViewById(R.id.device_name);
            nameInput.setText(Preferences.getGcmDevName());
            dialog = new AlertDialog.Builder(this)
            .setTitle("Edit device name")
            .setView(v)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String value = nameInput.getText().toString();
                    // A blank entry leaves the stored name as it was; the positive button still
                    // closes the dialog.
                    if(AppUtils.isNotBlank(value)) {
                        Preferences.setGcmDevName(value);

                        try {
                            removeDialog(DIALOG_TITLE_EDIT);
                        }catch(Exception E){}
                        // Runs whatever pendingAction was last set; this path does not set it.
                        // With none pending, no step would close the progress dialog.
                        if (pendingAction == 0) {
                            return;
                        }
                        startSignIn();
                        showDialog(PROGRESS_DIALOG);
                    }
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .create();
            // Opens the soft keyboard together with the dialog so the name can be typed right
            // away.
            dialog.getWindow()
            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return dialog;
    }
    /**
     * An {@code AsyncTask} that signs out the account from Dropbox.
     *
     */
    private class DropboxSignOutTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(PROGRESS_DIALOG);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Reports success unless unlink throws a DbxException, which is logged and turned into
            // false.
            Boolean isSignOut = true;

            try {
                DropboxSync.INSTANCE.unlink();
            } catch(DbxException e) {
                isSignOut = false;
                Timber.d(e,"Error in signout");
            }

            return isSignOut;
        }

        @Override
        protected void onPostExecute(Boolean unlinkSuccess) {
            onSignOutResult(unlinkSuccess);
        }

        protected void onSignOutResult(Boolean isSignout) {
            // Not wrapped in try/catch, unlike the other dismiss calls; onPreExecute has always
            // shown this dialog first.
            dismissDialog(PROGRESS_DIALOG);
            if(isSignout) {
                // On success the provider is cleared and the user goes back to
                // AuthenticatorActivity; on failure the Dropbox provider stays set.
                Preferences.setSyncProvider(SYNC_NOT_SET);
                CloudConnectActivity.openAuthenticator(CloudConnectActivity.this);
            }else {
                SnackbarUtil.showError(CloudConnectActivity.this, R.string.gcm_unlink_failed);
            }
        }

    }

    /**
     * An {@code AsyncTask} loads the account name from dropbox
     *
     */
    private static class AccountNameLoadTask extends AsyncTask<String,Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            // The user name is fetched on the background thread; only onPostExecute touches the
            // preference rows.
            return loadAccountName(arg0);
        }

        @Override
        protected void onPostExecute(String result) {
            showAccountName(result);
        }

        protected String loadAccountName(String[] values) {
            return DropboxSync.INSTANCE.getUsername();
        }

        protected void showAccountName(String result) {
            // When no name comes back, the account row is removed from the category instead of
            // showing an empty summary.
            if(AppUtils.isNotEmpty(result)) {
                accountPreference.setSummary(result);
            } else {
                syncCategory.removePreference(accountPreference);
            }
        }
    }


    /**
     * An {@link AsyncTask} that exports the data for cloud sync and starts
     * the first sync with the chosen provider.
     */

    class SyncSetupTask extends AsyncTask<String,Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            return exportDatabaseCopy(arg0);
        }

        @Override
        protected void onPostExecute(String result) {
            onSyncSetupDone(result);
        }

        protected String exportDatabaseCopy(String[] values) {
            String exportPath = null;
            try {
                // An IOException is printed and leaves the path null, which onSyncSetupDone
                // reports as a backup failure.
                exportPath = DatabaseExporter.exportSyncedDatabase();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return exportPath;
        }

        protected void onSyncSetupDone(String exportPath) {
            super.onPostExecute(exportPath);
            if(exportPath != null) {
                try{
                    removeDialog(PROGRESS_DIALOG);
                }catch(Exception E){}
                Toast.makeText(CloudConnectActivity.this, R.string.sync_setup_success, Toast.LENGTH_LONG).show();
                // Starts the first sync from the exported copy, using the account store's last
                // sync time and EncryptionHelper.password.
                SyncHelper.requestManualSync(AccountStore.getInstance().getLastSyncTimestamp(), exportPath, EncryptionHelper.password,true);
                // FLAG_ACTIVITY_CLEAR_TOP in openAuthenticator finishes this activity when
                // AuthenticatorActivity is already below it in the task.
                CloudConnectActivity.openAuthenticator(CloudConnectActivity.this);
            } else {
                Toast.makeText(CloudConnectActivity.this, R.string.backup_failure, Toast.LENGTH_LONG).show();
                try{
                    // Removed on both branches, so the progress dialog closes whether or not the
                    // export worked.
                    removeDialog(PROGRESS_DIALOG);
                }catch(Exception E){}
            }
        }

    }

    /**
     * A {@link PreferenceFragment} that builds the cloud sync settings and
     * delivers {@link Preference} click events to the hosting {@link Activity}
     * for further handling.
     */
    public static class CloudSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            /** Add preferences from XML **/
            addPreferencesFromResource(R.xml.cloud_sync);

            /** Get the sync category **/
            syncCategory = (PreferenceCategory)findPreference("cloud_sync_cat");


            Preference setupGDrivePreference;
            Preference setupDropboxPreference;
            // Read once per fragment creation; the rows built below reflect the provider stored at
            // that moment.
            int syncProvider = SyncHelper.getSyncProvider();
            // Moving to Google Drive is only for Dropbox users.
            if (syncProvider != SYNC_DROPBOX) {
                getPreferenceScreen().removePreference(findPreference("cloud_sync_move"));
            }

            /** Create UI elements programmatically **/
            accountPreference = new Preference(getActivity());
            accountPreference.setTitle(R.string.settings_cloud_connect_account_title);
            accountPreference.setKey("cloud_sync_user");


            Preference connectionPreference = new Preference(getActivity());
            connectionPreference.setTitle(R.string.settings_cloud_connect_provider_title);
            connectionPreference.setKey("cloud_sync_provider");

            Preference successPreference = new Preference(getActivity());
            successPreference.setTitle(R.string.settings_cloud_sync_success_status);
            successPreference.setKey("KEY_SUCCESS_STATUS");

            Preference statusPreference = new Preference(getActivity());
            statusPreference.setTitle(R.string.settings_cloud_sync_status);
            statusPreference.setKey("cloud_sync_status");

            // With no provider (-1), none of the four status rows is added, so accountPreference
            // is not in the category in that case.
            if(syncProvider != -1) {
                syncCategory.addPreference(accountPreference);
                syncCategory.addPreference(connectionPreference);
                syncCategory.addPreference(successPreference);
                syncCategory.addPreference(statusPreference);


                successPreference.setSummary(DateTimeUtils.formatTimestamp(Preferences.getLastSyncTime()));

                if(Preferences.isLastSyncSuccessful()) {
                    statusPreference.setSummary(getString(R.string.settings_cloud_sync_success));
                } else {
                    // The stored failure reason is appended in parentheses after the failure text,
                    // for example "<failure text> (<reason>)".
                    statusPreference.setSummary(getString(R.string.settings_cloud_sync_failure) + " ("+Preferences.getLastSyncFailure()+")");
                }
            }
            switch(syncProvider) {
                case SYNC_DROPBOX:
                    // In the sign-in-again state the account name is not loaded and the connection
                    // row gets no summary; clicking it restarts Dropbox auth in
                    // handlePreferenceClick.
                    if(Preferences.isDropboxSigninAgain()) {
                        connectionPreference.setTitle(getString(R.string.sign_again));
                        accountPreference.setSummary(getString(R.string.dropbox) + " " +  getString(R.string.settings_cloud_connect_google_drive_signin_error_summary));
                    } else {
                        // AccountNameLoadTask later fills in or removes the account row through
                        // the static fields set above.
                        new AccountNameLoadTask().execute();
                        connectionPreference.setSummary(R.string.dropbox);
                    }

                    Preference signoutPreference = new Preference(getActivity());
                    signoutPreference.setTitle(getString(R.string.signout));
                    signoutPreference.setKey(KEY_DROPBOX_SIGNOUT);
                    syncCategory.addPreference(signoutPreference);
                    break;
                case SYNC_GDRIVE:

                    // In the sign-in-again state the stored Drive user name gets the error summary
                    // appended, and the connection row shows the error title instead of the
                    // provider name.
                    if(Preferences.isGdriveSigninAgain()) {
                        accountPreference.setSummary(Preferences.getGdriveUsername() + " " +  getString(R.string.settings_cloud_connect_google_drive_signin_error_summary));
                        connectionPreference.setTitle(R.string.settings_cloud_connect_google_drive_signin_error);
                        connectionPreference.setSummary(null);
                    } else {
                        connectionPreference.setSummary(R.string.google_drive);
                        accountPreference.setSummary(Preferences.getGdriveUsername());
                    }
                    Preference gpsSignoutPreference = new Preference(getActivity());
                    gpsSignoutPreference.setTitle(getString(R.string.signout));
                    gpsSignoutPreference.setKey(KEY_GDRIVE_SIGNOUT);
                    syncCategory.addPreference(gpsSignoutPreference);
                    break;
                // Covers SYNC_NOT_SET and any other stored value by offering setup entries for
                // both providers.
                default:
                    setupGDrivePreference = new Preference(getActivity());
                    setupGDrivePreference.setTitle(R.string.setup_google_drive);
                    setupGDrivePreference.setKey("cloud_sync_setup_gdrive");
                    syncCategory.addPreference(setupGDrivePreference);
                    setupDropboxPreference = new Preference(getActivity());
                    setupDropboxPreference.setTitle(R.string.setup_dropbox);
                    setupDropboxPreference.setKey("cloud_sync_setup_dropbox");
                    syncCategory.addPreference(setupDropboxPreference);
                    break;

            }


        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // The cast requires the hosting activity to implement PreferenceClickListener,
            // otherwise it throws ClassCastException. super still runs, so default tree handling
            // is kept.
            PreferenceClickListener listener = (PreferenceClickListener) getActivity();
            listener.handlePreferenceClick(preferenceScreen, preference);
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

    }


    /** Google API callbacks **/

    @Override
    public void onConnected(Bundle bundle) {
        // May return null, which is checked before the display name is used.
        Person p = Plus.PeopleApi.getCurrentPerson(apiClient);

        // Both first sign-in and the move from Dropbox make Drive the provider and run the
        // export-and-sync setup.
        if(pendingAction == ACTION_GOOGLE_SIGNIN || pendingAction == ACTION_GOOGLE_UPDATE_DEVICE) {
            Preferences.setSyncProvider(SYNC_GDRIVE);
            if(pendingAction == ACTION_GOOGLE_UPDATE_DEVICE) {
                // The Dropbox unlink runs on its own thread and is not awaited; a failure is only
                // logged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                try {
                    DropboxSync.INSTANCE.unlink();
                } catch (DbxException e) {
                    Timber.d(e,"error in singout");
                }
                    }
                }).start();
            }
            // The action runs once: a later reconnect (onStart) must not repeat it.
            pendingAction = 0;

            if (Build.VERSION.SDK_INT >= 19) {
                new SyncSetupTask().execute();
            } else {
                new SyncSetupTask()
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // The display name replaces the stored Drive user name only when it is non-empty.
            if(p != null && AppUtils.isNotEmpty(p.getDisplayName())) {
                Preferences.setGdriveUsername(p.getDisplayName());
            }

            // Clearing the flag makes the fragment show the normal account summary next time.
            if(Preferences.isGdriveSigninAgain()) {
                Preferences.setGdriveSigninAgain(false);
            }
        } else if(pendingAction == ACTION_GOOGLE_PLUS_SIGNOUT) {
            pendingAction = 0;
            // Clears the default account before revoking, so the next Google sign-in asks which
            // account to use.
            Plus.AccountApi.clearDefaultAccount(apiClient);
            Plus.AccountApi.revokeAccessAndDisconnect(apiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    try {
                        removeDialog(PROGRESS_DIALOG);
                    }catch(Exception E) {

                    }
                    // Runs whatever the revoke status is: the stored user name, provider and Drive
                    // ids are all reset before returning.
                    Preferences.setGdriveUsername("");
                    Preferences.setSyncProvider(SYNC_NOT_SET);
                    Preferences.setGdriveIds("", "");
                    CloudConnectActivity.openAuthenticator(CloudConnectActivity.this);
                }

            });
        }

    }

    private static void openAuthenticator(Activity activity) {
        // FLAG_ACTIVITY_CLEAR_TOP: if AuthenticatorActivity is already in the task, the activities
        // above it, this one included, are finished.
        Intent nextIntent = new Intent();
        nextIntent.setClass(activity,AuthenticatorActivity.class);
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(nextIntent);
    }

    /**
     * Runs the pending action right away if the API client is connected,
     * otherwise connects it first.
     */
    private void startSignIn() {
        // The synchronous path runs onConnected(Bundle) before this method returns.
        if(apiClient.isConnected()) {
            onConnected(null);
        }else {
            apiClient.connect();
        }

    }

    /**
     * Connects the API Client to Drive Api
     */
    private void connectApiClient() {
        // Does nothing while a connection attempt is under way. It is used after a successful
        // resolution, on suspension, when a resolution cannot start and when the error dialog is
        // cancelled.
        if(apiClient != null && !apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // pendingAction is kept across a suspension, so a still-pending step runs once the
        // reconnect reaches onConnected.
        connectApiClient();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // While a resolution or error dialog is open, further failures are ignored.
        if (!mResolvingError) {
            if (result.hasResolution()) {
                mResolvingError = true;
                try {
                    // The outcome returns through onActivityResult with REQUEST_CODE_RESOLUTION.
                    result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
                } catch (IntentSender.SendIntentException e) {
                    Timber.d(e, "Exception while starting resolution activity");
                    // mResolvingError stays true here, so a further failure is ignored until the
                    // next click or resolution result.
                    connectApiClient();
                }
            } else {
                // Show the error dialog for the failure
                final ConnectionResult connectionResult = result;
                // A failure with no resolution shows the Play Services error dialog; cancelling it
                // retries the connection.
                GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), REQUEST_CODE_RESOLUTION, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        connectApiClient();
                    }
                }).show();
                mResolvingError = true;
            }
        }

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        boolean isServiceAvailble = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A user-recoverable problem shows the Play Services dialog but still returns false, so
        // the click that called this is dropped and must be repeated.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Timber.d("This device is not supported.");
            }
        } else {
            isServiceAvailble = true;
        }
        return isServiceAvailble;
    }


    /**
     * Shows up the Dropbox linking dialog.
     */
    private void showDropboxLinkDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.link_dropbox, null);

        // For one installer store the hint text in the link dialog is replaced.
        if(StoreLinks.getInstallerStore(this) == StoreLinks.Store.SAMSUNG) {
            ((TextView) ButterKnife.findById(v, R.id.textView1)).setText(R.string.dropbox_hint_samsung);
        }
        new MaterialDialog.Builder(CloudConnectActivity.this)
                .title(R.string.dbx_link_title)
                .customView(v, false)
                .positiveText(R.string.dbx_link_button)
                .negativeText(R.string.dbx_signup_button)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // The progress dialog stays open while the user is in the Dropbox auth
                        // flow. After return, SyncSetupTask removes it when linked, and
                        // refreshSyncState dismisses it if the auth still counts as started.
                        showDialog(PROGRESS_DIALOG);
                        DropboxSync.INSTANCE.startAuth(CloudConnectActivity.this);
                    }
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        // The sign-up button opens the referral address from the string resources
                        // in a browser.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.dbx_referal_link)));
                        startActivity(browserIntent);

                    }
                }).show();
    }
}
