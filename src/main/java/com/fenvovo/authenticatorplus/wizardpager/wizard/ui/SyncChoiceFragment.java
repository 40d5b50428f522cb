/*
 * A wizard page where the user chooses Dropbox, Google Drive, a picked Drive file, or manual
 * setup. Each choice writes a marker into the page data under "_", records a provider number
 * through Preferences.setSyncProvider (1, 2 or -1), and posts ToggleEvent (progress on or off) and
 * NextPageEvent on EventBusHolder's bus. The Drive paths build a GoogleApiClient in onCreate and
 * connect on demand. onConnected then either opens the file picker or saves the signed-in user,
 * depending on customImport. Connection fixes and picker results return as ActivityResult events
 * on the static bus, so onAttach must run before onCreate, and bus registration lasts from
 * onCreate to onDestroy.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.otto.Subscribe;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.plus.Plus;
import com.fenvovo.authenticatorplus.AppUtils;
import com.fenvovo.authenticatorplus.EventBusHolder;
import com.fenvovo.authenticatorplus.Preferences;
import com.fenvovo.authenticatorplus.R;
import com.fenvovo.authenticatorplus.SnackbarUtil;
import com.fenvovo.authenticatorplus.c.DropboxSync;
import com.fenvovo.authenticatorplus.d.NextPageEvent;
import com.fenvovo.authenticatorplus.d.ToggleEvent;
import com.fenvovo.authenticatorplus.sync.AuthSyncAdapter;
import com.fenvovo.authenticatorplus.ui.HtmlTagHandler;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.SyncChoicePage;

import timber.log.Timber;

public class SyncChoiceFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * These are request codes. onActivityResult compares against the first and third. The second
     * is only handed to the Play services error dialog.
     */
    private static final int RESOLVE_CONNECTION_REQUEST_CODE = 11234;
    private static final int RESOLVE_CONNECTION_REQUEST_CODE_GOOGLE_PLAY_SERVICE = 9000;
    private static final int RESOLVE_CONNECTION_REQUEST_CODE_OPEN_FILE_EXPLORER = 1232;

    /**
     * These fields are set and cleared directly by the generated view binder, so they cannot be
     * private.
     */
    @BindView(R.id.welcome_fragment_sync_signup)
    protected TextView signupLink;

    @BindView(android.R.id.title)
    protected TextView title;

    @BindView(R.id.welcome_fragment_sync_desc)
    protected TextView desc;

    @BindView(R.id.welcome_fragment_sync_dropbox)
    protected Button dropboxSync;

    @BindView(R.id.welcome_fragment_sync_gdrive)
    protected Button gdriveSync;

    @BindView(R.id.welcome_fragment_sync_manual)
    protected Button manualSync;

    private SyncChoicePage page;
    private Unbinder unbinder;
    private String pageKey;
    /**
     * Built in onCreate and disconnected in every onStop. Each tap that needs Drive connects
     * again.
     */
    protected GoogleApiClient apiClient;
    /**
     * True while a connection-fix activity or error dialog is pending, which keeps
     * onConnectionFailed from opening a second one. It is saved across recreation. It is cleared
     * by any ActivityResult or by cancelling the error dialog.
     */
    private boolean inResolution;
    /**
     * Chooses onConnected's branch: true opens the Drive file picker, false saves the current user
     * and moves on.
     */
    boolean customImport;
    /**
     * Set once the picked file's folder id is stored, so the other Drive request does not clear it.
     */
    private boolean folderIdStored;
    private PageFragmentCallbacks callbacks;
    /**
     * onActivityResult subscribes here. Because the bus is static, every registered instance
     * receives each ActivityResult posted on it.
     */
    public static final com.squareup.otto.Bus bus = new com.squareup.otto.Bus();

    public static SyncChoiceFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);

        SyncChoiceFragment fragment = new SyncChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        pageKey = args.getString("key");
        // The cast requires the key to name a SyncChoicePage.
        page = (SyncChoicePage) callbacks.createPage(pageKey);

        // The client requests the Drive and Plus APIs, with file, app-folder and login scopes.
        // This fragment receives both its connected and failed callbacks.
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Drive.API)
                .addApi(Plus.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();


        // Restoring the flag stops a recreated fragment from launching a second resolution while
        // one is still open.
        if (savedInstanceState != null) {
            inResolution = savedInstanceState
                    .getBoolean("is_in_resolution", false);
        }

        bus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_sync, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        // When the page is in import mode, every label switches to import wording and the link
        // text is styled as a plain underlined link that starts onGdriveCustomImport. Otherwise
        // the text is HTML with clickable links, handled by LinkMovementMethod.
        if (page.isSyncEnabled()) {
            dropboxSync.setText(R.string.fragment_import_dropbox);
            gdriveSync.setText(R.string.fragment_import_gdrive);
            title.setText(R.string.fragment_import_title);
            desc.setText(R.string.fragment_import_desc);
            manualSync.setText(R.string.fragment_import_manual);
            signupLink.setText(getString(R.string.import_gdrive_custom_folder));
            signupLink.setTextColor(signupLink.getLinkTextColors().getDefaultColor());
            signupLink.setPaintFlags(signupLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            signupLink.setText(Html.fromHtml(getString(R.string.new_to_dropbox), null, new HtmlTagHandler()));
            signupLink.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return rootView;
    }

    @OnClick(R.id.welcome_fragment_sync_dropbox)
    public void onDropboxSync() {
        // Both branches store "DROPBOX". An already linked account advances at once. Otherwise the
        // progress indicator is shown and Dropbox authorization starts, without advancing here.
        if(DropboxSync.INSTANCE.isLinked()) {
            page.getData().putString("_", "DROPBOX");
            page.notifyChanged();
            EventBusHolder.getBus().post(new NextPageEvent());
        }else {
            page.getData().putString("_", "DROPBOX");
            page.notifyChanged();
            EventBusHolder.getBus().post(new ToggleEvent(true));
            DropboxSync.INSTANCE.startAuth(getActivity());

        }
        // Provider 1 is recorded immediately, even before authorization finishes.
        Preferences.setSyncProvider(1);
    }

    @OnClick(R.id.welcome_fragment_sync_signup)
    public void onGdriveCustomImport() {
        // Only the import page offers the custom folder; elsewhere the text holds the Dropbox link.
        if (!page.isSyncEnabled()) {
            return;
        }
        customImport = true;
        // customImport is read in onConnected, which runs at once when the client is connected.
        if (!apiClient.isConnected())
            apiClient.connect();
        else
            onConnected(null);

        customImport = true;
    }


    @OnClick(R.id.welcome_fragment_sync_gdrive)
    public void onGDriveSync() {
        // Sync mode connects directly. Otherwise a warning dialog appears: positive connects,
        // neutral opens the help URL in a viewer, and negative only closes the dialog.
        if (page.isSyncEnabled()) {
            connectGoogleDrive();
        } else {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.google_drive_limitation)
                    .content(R.string.google_drive_limitation_content)
                    .positiveText(R.string.logo_request_hint_yes)
                    .negativeText(R.string.cancel)
                    .neutralText(R.string.learn_more)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            connectGoogleDrive();
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                            final Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(getString(R.string.gdrive_limiation_help_url)));
                            startActivity(i);
                        }
                    }).show();
        }
    }

    @OnClick(R.id.welcome_fragment_sync_manual)
    public void onManualSync() {
        // Manual setup needs no connection: it stores the marker, advances, and records provider
        // -1.
        page.getData().putString("_", "New User");
        page.notifyChanged();
        EventBusHolder.getBus().post(new NextPageEvent());
        Preferences.setSyncProvider(-1);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        callbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore it after recreation.
        outState.putBoolean("is_in_resolution", inResolution);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate, so a destroyed page gets no more results.
        bus.unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind throws if called twice, so each binding is released exactly once, here.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void openDriveFilePicker() {
        // Limits the picker to files matching that name and MIME type. The result goes to the
        // activity, and it is handled here only when it is posted on bus as an ActivityResult with
        // the picker's request code.
        com.google.android.gms.drive.query.Filter filter = AuthSyncAdapter.buildFilter("authplus.db", "application/octet-stream");

        final IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
                .setActivityTitle("Pick authplus.db")
                .setSelectionFilter(filter)
                .build(apiClient);

        try {
            getActivity().startIntentSenderForResult(
                    intentSender, RESOLVE_CONNECTION_REQUEST_CODE_OPEN_FILE_EXPLORER, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // A launch failure is only logged, and the progress state is left unchanged.
            Timber.d(e, "error in newOpenFileActivityBuilder");
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // This is reached both from a fresh connection and directly by taps when the client is
        // already connected.
        if (customImport)
            openDriveFilePicker();
        else
            saveCurrentUser();
    }

    private void saveCurrentUser() {
        // getCurrentPerson may return null, and both uses below check for that.
        final com.google.android.gms.plus.model.people.Person currentUser = Plus.PeopleApi.getCurrentPerson(apiClient);
        Timber.d("currentUser  %s", currentUser != null ? currentUser.getDisplayName() : null);
        // Hides progress, advances the wizard, and records provider 2. The name is stored only
        // when it is non-empty.
        EventBusHolder.getBus().post(new ToggleEvent(false));
        EventBusHolder.getBus().post(new NextPageEvent());
        Preferences.setSyncProvider(2);
        if (currentUser != null && AppUtils.isNotEmpty(currentUser.getDisplayName())) {
            Preferences.setGdriveUsername(currentUser.getDisplayName());
        }
    }

    private void connectGoogleDrive() {
        // Shows progress before connecting. saveCurrentUser or the failure paths hide it again.
        EventBusHolder.getBus().post(new ToggleEvent(true));
        // A plain sign-in: an earlier tap on the custom-folder link must not open the picker here.
        customImport = false;
        page.getData().putString("_", "GDRIVE");
        page.notifyChanged();
        Timber.d("mGoogleApiClient.isConnected()  %s", apiClient.isConnected());
        if (!apiClient.isConnected())
            apiClient.connect();
        else
            onConnected(null);
    }


    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects unless a connection is already in progress or established.
        connectIfNeeded();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (apiClient != null)
            apiClient.disconnect();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only one fix may be in progress. inResolution is set before anything is launched, so
        // re-entrant failures are ignored.
        if (!inResolution) {
            if (connectionResult.hasResolution()) {
                inResolution = true;
                try {
                    if (getActivity() != null) {
                        // The fix's outcome returns as an ActivityResult with
                        // RESOLVE_CONNECTION_REQUEST_CODE.
                        connectionResult.startResolutionForResult(getActivity(), RESOLVE_CONNECTION_REQUEST_CODE);
                    }
                } catch (IntentSender.SendIntentException e) {
                    Timber.d(e, "Exception while starting resolution activity");
                    connectIfNeeded();
                }
            } else {
                inResolution = true;
                // The error dialog keeps the user here, so the progress dialog goes now.
                EventBusHolder.getBus().post(new ToggleEvent(false));
                try {
                    // Any exception from showing the dialog is swallowed. Cancelling the dialog
                    // clears inResolution so that a later failure can be handled.
                    GoogleApiAvailability.getInstance()
                            .showErrorDialogFragment(getActivity(), connectionResult.getErrorCode(), RESOLVE_CONNECTION_REQUEST_CODE_GOOGLE_PLAY_SERVICE, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    inResolution = false;
                                }
                            });
                } catch (Exception e) {
                    // ignored
                }

            }
        }
    }

    private void connectIfNeeded() {
        // Prevents a second connect call while one is pending or done.
        if (!apiClient.isConnecting() && !apiClient.isConnected()) {
            apiClient.connect();
        }
    }

    @Subscribe
    public void onActivityResult(ActivityResult activityResult) {
        // Any result ends the pending fix, whatever its request code.
        inResolution = false;
        if (activityResult.requestCode == RESOLVE_CONNECTION_REQUEST_CODE) {
            // A successful fix reconnects. Any other outcome hides the progress indicator after a
            // 100 ms delay on the main thread.
            if (activityResult.resultCode == Activity.RESULT_OK) {
                connectIfNeeded();
            } else {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Timber.d("post dismiss");
                        EventBusHolder.getBus().post(new ToggleEvent(false));
                    }
                }, 100);
            }
        } else if (activityResult.requestCode == RESOLVE_CONNECTION_REQUEST_CODE_OPEN_FILE_EXPLORER && activityResult.resultCode == Activity.RESULT_OK) {
            // Only a successful pick is handled, so a cancelled pick changes nothing.
            onDriveFilePicked(activityResult.data);
        }
    }

    private void onDriveFilePicked(Intent data) {
        final DriveId driveId = data.getParcelableExtra("response_drive_id");
        Timber.d("Picked dbid = %s", driveId);
        // Two asynchronous requests run with no fixed order, coordinated by folderIdStored. If the
        // parents request wins with folder F, it stores (F, file) and the metadata callback skips.
        // If metadata wins, it stores ("", file) and the parents result then overwrites it with
        // (F, file).
        driveId.asDriveResource().getMetadata(apiClient).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
            @Override
            public void onResult(DriveResource.MetadataResult result) {
                if (result.getStatus().isSuccess()) {
                    if (!folderIdStored) Preferences.setGdriveIds("", driveId.encodeToString());
                }else{
                    SnackbarUtil.showError(getActivity(),R.string.import_gdrive_custom_folder_error);
                }
            }
        });
        driveId.asDriveResource().listParents(apiClient).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
                // Even if the parent lookup fails, the page is still marked GDRIVE and the wizard
                // advances.
                if (metadataBufferResult.getStatus().isSuccess()) {
                    MetadataBuffer mb = metadataBufferResult.getMetadataBuffer();
                    Timber.d("Result = %s", mb.getCount());
                    // Only the first parent is used when there are several.
                    if (mb.getCount() >= 1) {
                        Preferences.setGdriveIds(mb.get(0).getDriveId().encodeToString(), driveId.encodeToString());
                        folderIdStored = true;
                    }
                    // Releases the buffer after reading, and only on success, because only then
                    // was a buffer obtained.
                    mb.release();
                }

                page.getData().putString("_", "GDRIVE");
                page.notifyChanged();
                saveCurrentUser();
            }
        });
    }


    /**
     * Carries an activity's result over the static bus to subscribed fragments.
     */
    public static class ActivityResult {

        public int requestCode;
        public int resultCode;
        public Intent data;

        public ActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        @Override
        public String toString() {
            return "Resultcode : %s " + resultCode + " requestCode : " + requestCode + (data != null ? " data : " + data.toString() : "");
        }
    }

}
