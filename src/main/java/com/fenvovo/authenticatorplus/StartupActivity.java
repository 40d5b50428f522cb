/*
 * Decides where the app goes at launch and recovers or re-verifies the database password before
 * the main screen opens. onResume sends one installer package to UpgradeActivity and launches
 * AuthenticatorActivity at once when credentials are already in memory. Otherwise it picks the
 * welcome wizard, PinLock, loader 1 (PinLoader, which rebuilds the password from stored
 * preferences) or the re-enter form. The form starts loader 2 (PasswordLoader), which checks a
 * typed password against the database and stores it encrypted again. onLoadFinished turns each
 * loader's string into a launch or the form; the marker "ANDROID_BUG" means a keystore crypto
 * failure.
 */
package com.fenvovo.authenticatorplus;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.activity.ThemedActivity;
import com.fenvovo.authenticatorplus.crypto.Crypto;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import com.fenvovo.authenticatorplus.ui.UiHelper;
import com.fenvovo.authenticatorplus.wizardpager.WelcomeWizardActvity;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.UUID;

public class StartupActivity extends ThemedActivity implements
        LoaderManager.LoaderCallbacks {

    /**
     * Shared by every instance and filled on the loader thread by PinLoader through
     * getAllAccounts; its size is then logged as the app start count.
     */
    protected static ArrayList<AccountDb.AccountItem> accounts;
    static {
        accounts = new ArrayList<AccountDb.AccountItem>();
    }

    Button validateButton;
    TextView statusText;

    @Override
    protected int getThemeOverride() {
        return R.style.LauncherTheme;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.startup_activity;
    }

    /**
     * Wall-clock milliseconds of the latest onCreate; public and static so other code can read it.
     */
    public static long startTime = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.StartupActivity");
        super.onCreate(savedInstanceState);
        // Starts the security provider install without blocking onCreate, ahead of any loader that
        // encrypts or decrypts.
        EncryptionHelper.installProviderAsync(this);

        startTime = System.currentTimeMillis();
        ButterKnife.bind(this);
        ActivityHooks.hookActivity(this);

        Intent intent = getIntent();
        // Only on a fresh creation, so a recreated activity does not start the referral service
        // again for the same intent.
        if(savedInstanceState == null) {
            if (com.google.android.gms.appinvite.AppInviteReferral.hasReferral(intent)) {
                // App Invites referral intent
                InstallReferrerService.start(this, intent);
            }
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.StartupActivity");

        super.onResume();
        final String installerPackage = getPackageManager()
                .getInstallerPackageName(getPackageName());
        //If the app is installed and the installer is Aptoide then start upgrade activity
        if (!TextUtils.isEmpty(installerPackage) && installerPackage.equals("cm.aptoide.pt")) {
            AppUtils.launchActivity(this, UpgradeActivity.class);
            finish();
            return;
        }

        // Fast path: credentials already in memory and libraries loaded. routeToNextScreen repeats
        // the credentials check without the libsLoaded condition.
        if (EncryptionHelper.hasCredentials() && AppUtils.libsLoaded) {
            launchAuthenticator(false);
        } else {
            routeToNextScreen();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Carries the launch intent's ANDROID_BUG flag into saved state, so a recreated activity
        // shows the forced re-enter form again in onRestoreInstanceState.
        if (getIntent().getBooleanExtra("ANDROID_BUG", false)) {
            outState.putBoolean("ANDROID_BUG", true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null &&
                savedInstanceState.getBoolean("ANDROID_BUG")) {
            showReenterForm(true);
        }
    }

    /**
     * Runs loadPin on a background thread. The result is the recovered password, "ANDROID_BUG"
     * after a keystore failure, or empty or null when nothing could be recovered.
     */
    public static class PinLoader extends AsyncTaskLoader {

        public PinLoader(Context context) {
            super(context);
        }

        @Override
        public Object loadInBackground() {
            return loadPin();
        }

        public String loadPin() {
            //Load the PIN and check if the device is rooted and PIN lock is active
            final boolean noPinLock = !TextUtils.isEmpty(Preferences.getGeneratedPin(getContext()));
            // The cached pin is used only for a user-set PIN with no lock required on a non-rooted
            // device. Example: generated pin empty, lock not required, not rooted gives true; the
            // same on a rooted device gives false, so the empty generated pin is read.
            final boolean useCachedPin = !noPinLock &&
                    !LockManager.INSTANCE.isLockRequired() && !RootDetector.isDeviceRooted();

            Timber.d("usingPINLock %s isLockRequired %s isRooted %s useCachedPin %s",
                    !noPinLock, LockManager.INSTANCE.isLockRequired(), RootDetector.isDeviceRooted(),
                    useCachedPin);
            String pin;
            if (useCachedPin) {
                pin = Preferences.getCachedPin(getContext());
            } else { //Otherwise read from Preferences.getGeneratedPin, which is set only while the user has no PIN of their own
                pin = Preferences.getGeneratedPin(getContext());
            }

            String plainText;
            // Two storage schemes: in the keystore scheme "CIPHER" holds pin plus password
            // encrypted with a fixed key; otherwise EncryptionHelper.decrypt works from the pin
            // alone.
            if (Preferences.isUseAndroidKeystore(getContext())) {
                final String cipherText = Preferences.getStoredValue(getContext(), "CIPHER");
                try {
                    plainText = EncryptionHelper.decryptWithFixedKey(getContext(), cipherText);
                } catch (Crypto.CryptoException e) {
                    e.printStackTrace();
                    // A keystore failure is reported as this marker, which onLoadFinished turns
                    // into the re-enter form with forced key generation.
                    return "ANDROID_BUG";
                }
                if (AppUtils.isNotEmpty(plainText)) {
                    if (DebugFlags.ENABLED) {
                        Timber.i("plainText " + plainText);
                    }
                    // The stored text is the pin followed by the password
                    plainText = plainText.substring(pin.length());
                    if (DebugFlags.ENABLED) {
                        Timber.i("plainText " + plainText);
                    }
                    EncryptionHelper.setCredentials(pin, plainText);
                }
            } else {
                if (DebugFlags.ENABLED) {
                    Timber.d("pin %s", pin);
                }
                plainText = EncryptionHelper.decrypt(getContext(), pin);
            }

            if (DebugFlags.ENABLED) {
                Timber.d("plainText %s pin %s", plainText, pin);
            }
            // Accounts are read only after a password was recovered; a null AccountDb skips
            // reading and the start-count log.
            if (AppUtils.isNotEmpty(plainText)) {
                AccountDb accountDb = AccountStore.getAccountDb();
                if(accountDb != null) {
                    accountDb.getAllAccounts(accounts);
                    AnalyticsTracker.logAppStartCount(accounts.size());
                }
            }
            return plainText;
        }
    }


    /**
     * Checks a password typed into the re-enter form by trying to open the database with it. On
     * success it stores the credentials again so later starts can recover them.
     */
    public static class PasswordLoader extends AsyncTaskLoader {
        private String password;
        private String pin;

        public PasswordLoader(Context context, String pin, String password) {
            super(context);
            this.password = password;
            this.pin = pin;
        }

        @Override
        public Object loadInBackground() {
            return verifyPassword();
        }

        /**
         * We only try to open our database as a way to verify the user's entry.
         */
        public String verifyPassword() {
            String plainText = null;
            if (DebugFlags.ENABLED) {
                Timber.d("sPassword %s mPin %s PreferenceManager.getPIN(getContext() %s rooted %s",
                        password, pin, Preferences.getGeneratedPin(getContext()), Preferences.isRooted(getContext()));
            }
            // Opening the database is the only check; a wrong password returns null, which
            // onLoadFinished shows as "invalid password".
            if (!AccountDb.canOpenDatabase(password,
                    getContext().getDatabasePath("databases").getPath())) {
                plainText = null;
                Timber.e("invalid password");
            } else {
                boolean noPinLock = !TextUtils.isEmpty(Preferences.getGeneratedPin(getContext()));

                if (Preferences.isUseAndroidKeystore(getContext())) {
                    try {
                        if (noPinLock) {
                            // With a generated pin the passed pin is replaced. This covers the
                            // forced form with the pin field hidden, where the argument is the
                            // empty pin field text.
                            pin = Preferences.getGeneratedPin(getContext());
                        }
                        // The pin goes first; PinLoader relies on this order when it strips
                        // pin.length() characters.
                        final String credentials = pin + password;
                        final String cipherText = EncryptionHelper.encryptWithFixedKey(getContext(), credentials);
                        // The cipher text, not the password, is returned; onLoadFinished only
                        // checks that it is not empty.
                        plainText = cipherText;

                        if (AppUtils.isNotEmpty(cipherText)) {
                            //Store the encrypted credentials in the shared prefs
                            Preferences.setStoredValue(getContext(), "CIPHER", cipherText);

                            final int length = pin.length();
                            Preferences.setPinLength(getContext(), length);

                            if (noPinLock) {
                                // Writes back the same generated pin that was read above.
                                Preferences.setGeneratedPin(getContext(), pin);
                            }

                            EncryptionHelper.setCredentials(pin, password);
                        }
                    } catch (Crypto.CryptoException e) {
                        e.printStackTrace();
                        return "ANDROID_BUG";
                    }
                } else {
                    // Non-keystore scheme; its non-empty result likewise counts as success.
                    plainText = EncryptionHelper.encryptAndStore(getContext(), password, pin);
                }

                boolean rooted = RootDetector.isDeviceRooted();
                if (!rooted) {
                    // Caches EncryptionHelper.password, which the validate button set to the
                    // chosen pin. It is skipped on rooted devices, matching PinLoader, which never
                    // uses the cached pin there.
                    Preferences.setCachedPin(getContext(), EncryptionHelper.password);
                }

            }
            return plainText;
        }

    }

    /**
     * Id 1 builds PinLoader; id 2 builds PasswordLoader and needs args holding "pin" and
     * "password"; any other id gives null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<String> loader;
        switch (id) {
            case 1:
                loader = new PinLoader(this);
                break;
            case 2:
                loader = new PasswordLoader(this, args.getString("pin"), args.getString("password"));
                break;
            default:
                loader = null;
                break;
        }
        return loader;
    }

    /**
     * Handle the result of the PIN and password-verification loaders. The entry is considered
     * successful if and only if the loader returns text that is not empty.
     */
    @Override
    public void onLoadFinished(android.content.Loader loader, Object data) {
        // Loader 1: the marker or an empty result opens the re-enter form with forced key
        // generation; any other text launches the authenticator. Loader 2: non-empty text
        // launches; otherwise the error is shown.
        int loaderId = loader.getId();
        if (DebugFlags.ENABLED) {
            Timber.d("data %s", data);
        }
        if (loaderId == 1) {
            boolean notEmpty = AppUtils.isNotEmpty((String) data);
            if (notEmpty && data.equals("ANDROID_BUG")) {
                showReenterForm(true);
            } else if (notEmpty) {
                launchAuthenticator(true);
            } else {
                showReenterForm(true);
            }
        } else if (loaderId == 2) {
            if (AppUtils.isNotEmpty((String) data)) {
                boolean rooted = RootDetector.isDeviceRooted();
                // Saves the current root state so routeWithPinOrLoad can detect a later change
                // between rooted and non-rooted starts.
                Preferences.setRooted(getApplicationContext(), rooted);

                launchAuthenticator(true);
            } else {
                // Only the progress bar and message change; the validate button, disabled on
                // click, is enabled again only by the text watchers.
                View progressBar = ButterKnife.findById(this, R.id.startup_progressbar);
                progressBar.setVisibility(View.INVISIBLE);

                // statusText is set when the re-enter form inflates, and loader 2 is only started
                // from that form's validate button.
                statusText.setText(R.string.invalid_password);
                statusText.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Launches the AuthenticatorActivity, passing on the import flag, push message, search query,
     * deep-link category and otpauth data of the launch intent, if present.
     */
    private void launchAuthenticator(boolean forAccountsMigration) {
        // A fresh intent receives only the chosen extras, not the whole launch intent.
        Intent intent = new Intent();
        Intent launchIntent = getIntent();
        boolean needImport = launchIntent.getBooleanExtra("NEED_TO_IMPORT", false);
        if (needImport) {
            intent.putExtra("NEED_TO_IMPORT", true);
        }

        Timber.d("Launch intent %s", launchIntent);
        String message = launchIntent.getStringExtra("GCM_MESSAGE");
        Timber.d("message  %s", message);
        String organization = launchIntent.getStringExtra("organization");
        Timber.d("organization  %s", organization);

        if(message != null) {
            intent.putExtra("GCM_MESSAGE", message);
        }

        addDeepLinkCategory(launchIntent.getData(), intent);

        Timber.d("intent.getAction()  %s",launchIntent.getAction());
        if("android.intent.action.SEARCH".equals(launchIntent.getAction())
                || "com.google.android.gms.actions.SEARCH_ACTION".equals(launchIntent.getAction())
            ) {
            String query = launchIntent.getStringExtra(android.app.SearchManager.QUERY);
            Timber.d("query  %s",query);

            // Both search actions put the query under the SEARCH_ACTION key.
            intent.putExtra("com.google.android.gms.actions.SEARCH_ACTION", query);
        }

        if("com.fenvovo.authenticatorplus.now.SHOW_PIN".equals(launchIntent.getAction())) {
            if(AppUtils.isNotEmpty(organization)) {
                // SHOW_PIN reuses the same key for the organization; the actions cannot both
                // match, so nothing is overwritten.
                intent.putExtra("com.google.android.gms.actions.SEARCH_ACTION", organization);
            }
        }

        // Pass on otpauth links
        Uri data = launchIntent.getData();
        // Only otpauth URIs are passed on as data; other URIs contribute at most a category extra.
        if(data != null && "otpauth".equals(data.getScheme())) {
            Timber.d("data %s",data.getScheme());
            intent.setData(data);
        }

        AppUtils.launchActivityWithIntent(this, AuthenticatorActivity.class, intent);
        overridePendingTransition(0,0);
    }

    /**
     * Adds a "category" extra only when the URI has a non-empty category query parameter and its
     * decoded form is also non-empty.
     */
    public void addDeepLinkCategory(Uri data, Intent intent) {
        if(data != null && AppUtils.isNotEmpty(data.getQueryParameter("category"))) {
            String category = data.getQueryParameter("category");

            // The shortcut encodes the name with URLEncoder; getQueryParameter undoes %XX but not
            // '+', so the raw value (every '%' kept) is decoded once, as a whole.
            String decodedCat = AppUtils.urlDecode(Uri.parse(data.toString().replace("%", "%25")).getQueryParameter("category"));
            Timber.d("Deeplink data %s category %s decodedCat %s", data, category, decodedCat);

            if(AppUtils.isNotEmpty(decodedCat)) {
                intent.putExtra("category", decodedCat);
            }
        }
    }

    /**
     * Pin settings are initialised before the first-run check, so the later routing reads them in
     * that state.
     */
    public void routeToNextScreen() {
        if(EncryptionHelper.hasCredentials()) {
            launchAuthenticator(false);
        } else {
            Preferences.initPinSettings(getApplicationContext());
            if (Preferences.isFirstRun(getApplicationContext())) {
                //If this a first run of the app then open the welcome wizard
                openWelcomeWizard();
            } else {
                routeWithPinOrLoad();
            }
        }

    }

    private void openWelcomeWizard() {
        AppUtils.launchActivity(this, WelcomeWizardActvity.class);
    }

    /**
     * Order: a forced re-entry comes first, then a change in root state, then a stored generated
     * pin (loader 1). A user-set PIN then goes to loader 1 with the cached pin or to PinLock.
     * deviceRooted is the saved flag, not a fresh detection.
     */
    private void routeWithPinOrLoad() {
        final boolean deviceRooted = Preferences.isRooted(getApplicationContext());
        final boolean noPinLock = !TextUtils.isEmpty(Preferences.getGeneratedPin(getApplicationContext()));

        boolean forceKeyGeneration = getIntent().getBooleanExtra("ANDROID_BUG", false);
        if (forceKeyGeneration) {
            showReenterForm(true);
        } else {
            //Check if the device was rooted before and now user tried to open it in non rooted mode
            if (Preferences.isRooted(getApplicationContext()) !=
                    RootDetector.isDeviceRooted()) {
                // Every stored key and pin is wiped, so no loader can recover the password. The
                // user must type it again, and because the generated pin is now empty the form
                // also asks for a new PIN.
                Preferences.setGeneratedPin(getApplicationContext(), "");
                Preferences.setCachedPin(getApplicationContext(), "");
                Preferences.setUseAndroidKeystore(getApplicationContext(), false);
                Preferences.setStoredValue(getApplicationContext(), "SEED", "");
                Preferences.setStoredValue(getApplicationContext(), "CIPHER", "");
                Preferences.setStoredValue(getApplicationContext(), "IV", "");

                showReenterForm(false);
            } else if (noPinLock) {
                // forceLoad is needed because an AsyncTaskLoader does not start loading by itself;
                // initLoader reuses a loader that already exists for id 1.
                getLoaderManager().initLoader(1, null, this).forceLoad();
            } else {
                boolean loadFromCache = getIntent().getBooleanExtra("load_from_cache", false);
                Timber.d("loadFromCache  %s",loadFromCache );
                // A user-set PIN without a required lock on a device not marked rooted, or an
                // explicit load_from_cache extra, lets PinLoader use the cached pin instead of
                // showing PinLock.
                if ((!LockManager.INSTANCE.isLockRequired() && !deviceRooted) || loadFromCache) {
                    getLoaderManager().initLoader(1, null, this).forceLoad();
                } else {
                    // PinLock gets the launch intent's action, data and extras to hand them on.
                    Intent pinIntent = PinLock.createIntent(this).setAction(getIntent().getAction()).setData(getIntent().getData()).putExtras(getIntent());
                    addDeepLinkCategory(getIntent().getData(), pinIntent);
                    String message = getIntent().getStringExtra("GCM_MESSAGE");
                    if (message != null) {
                        pinIntent.putExtra("GCM_MESSAGE", message);
                    }
                    // StartupActivity stays open behind PinLock; it is not finished here.
                    startActivity(pinIntent);
                    overridePendingTransition(0, 0);
                }
            }
        }
    }

    /**
     * Builds the password (and maybe PIN) form once, from the ViewStub; when the stub is not
     * found, as after an earlier inflation removed it, nothing happens. forceKeyGeneration picks
     * the explanation text and where the pin comes from on validation.
     */
    private void showReenterForm(final boolean forceKeyGeneration) {
        ViewStub viewStub = (ViewStub) findViewById(R.id.startup_reenter);
        if (viewStub != null) {
            final SmoothProgressBar progressBar = ButterKnife.findById(this, R.id.startup_progressbar);
            progressBar.setVisibility(View.INVISIBLE);

            View thumbImage = ButterKnife.findById(this, R.id.imageView_startup);
            thumbImage.setVisibility(View.GONE);

            View parentNew = ButterKnife.findById(this, R.id.parent_new);
            parentNew.setBackgroundColor(getResources().getColor(
                    Preferences.isDarkTheme() ? R.color.ap_background_material_dark :
                    R.color.ap_background_material_light));

            View title = ButterKnife.findById(this, R.id.startup_title);
            title.setVisibility(View.GONE);

            View reEnterView = viewStub.inflate();
            // Kept in a field so onLoadFinished can show the invalid-password message.
            statusText = ButterKnife.findById(reEnterView, R.id.stub_missing_cred_title);
            final EditText passwordField = ButterKnife.findById(reEnterView, R.id.stub_missing_cred_password);
            final EditText pinField = ButterKnife.findById(reEnterView, R.id.stub_missing_cred_pin);
            validateButton = ButterKnife.findById(reEnterView, R.id.stub_missing_cred_validate);

            final LinearLayout pinLayout = ButterKnife.findById(reEnterView, R.id.stub_missing_cred_pin_layout);

            if (DebugFlags.ENABLED) {
                //Set password and pin for Debug mode
                passwordField.setText("1234567890");
                pinField.setText("1234");
            }

            // Text behind the "why" link: the forced key-generation case first, then rooted, then
            // non-rooted.
            final int reason;
            if (forceKeyGeneration) {
                reason = R.string.stub_missing_why_android_bug;
            } else if (RootDetector.isDeviceRooted()) {
                reason = R.string.stub_missing_why_root_detected;
            } else {
                reason = R.string.stub_missing_why_nonroot_detected;
            }

            final TextView whyView = ButterKnife.findById(reEnterView, R.id.stub_missing_cred_why);
            whyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog alert = new AlertDialog.Builder(StartupActivity.this).setView(
                            UiHelper.createHtmlTextView(StartupActivity.this, whyView.getTextSize(), getString(reason))
                    ).create();
                    alert.setCanceledOnTouchOutside(true);
                    alert.show();
                }
            });

            final ImageView passwordToggle =
                    ButterKnife.findById(reEnterView, R.id.stub_missing_cred_password_toggle);
            // The tag holds whether the password is visible; it starts as hidden.
            passwordToggle.setTag(Boolean.FALSE);
            passwordToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = !(Boolean) passwordToggle.getTag();
                    passwordToggle.setTag(selected);
                    passwordToggle.setImageResource(selected ? R.drawable.ic_hide_password
                            : R.drawable.ic_show_password);

                    // Store the selection and restore it after changing the input type.
                    int selEnd = passwordField.getSelectionEnd();
                    int mode = (selected)
                            ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                            : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordField.setInputType(mode);
                    passwordField.setSelection(selEnd);
                }
            });

            final ImageView pinToggle =
                    ButterKnife.findById(reEnterView, R.id.stub_missing_cred_pin_toggle);
            pinToggle.setTag(Boolean.FALSE);
            pinToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = !(Boolean) pinToggle.getTag();
                    pinToggle.setTag(selected);
                    pinToggle.setImageResource(selected ? R.drawable.ic_hide_password
                            : R.drawable.ic_show_password);

                    // Store the selection and restore it after changing the input type.
                    int selEnd = pinField.getSelectionEnd();
                    // The number class alone does not mask input, so the hidden state also sets
                    // PasswordTransformationMethod explicitly.
                    int mode = (selected)
                            ? (InputType.TYPE_CLASS_NUMBER |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                            : (InputType.TYPE_CLASS_NUMBER);
                    pinField.setInputType(mode);
                    if (!selected) {
                        pinField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        pinField.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                    }
                    pinField.setSelection(selEnd);
                }
            });

            // Stays disabled until a text watcher sees input that meets the length rules.
            validateButton.setEnabled(false);
            validateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validateButton.setEnabled(false);

                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.progressiveStart();

                    //Pick the pin for the new credentials
                    if (pinLayout.getVisibility() == View.VISIBLE) {
                        EncryptionHelper.password = pinField.getText().toString();
                    } else {
                        if (forceKeyGeneration) {
                            EncryptionHelper.password = Preferences.getGeneratedPin(getApplicationContext());
                        } else {
                            EncryptionHelper.password = UUID.randomUUID().toString();
                            Preferences.setGeneratedPin(getApplicationContext(), EncryptionHelper.password);
                        }
                    }

                    Bundle args = new Bundle();
                    args.putString("password", passwordField.getText().toString());
                    // Forced case: the pin field text, which is empty when hidden; PasswordLoader
                    // then swaps in the generated pin. Otherwise the pin chosen just above.
                    args.putString("pin", forceKeyGeneration ? pinField.getText().toString() :
                            EncryptionHelper.password);

                    // restartLoader, not initLoader, so a retry after a wrong password runs again
                    // with the new arguments.
                    getLoaderManager().restartLoader(2, args, StartupActivity.this).forceLoad();
                }
            });

            // A PIN is asked for only when no generated pin is stored, as after the wipe in
            // routeWithPinOrLoad.
            final boolean needPin = TextUtils.isEmpty(Preferences.getGeneratedPin(getApplicationContext()));

            if (needPin) {
                pinLayout.setVisibility(View.VISIBLE);
            }

            passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Don't care
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Don't care
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The PIN counts only when needPin. Example: a 9-character password keeps the
                    // button disabled; 10 characters with needPin false enables it.
                    final boolean passwordEmpty = (passwordField.length() == 0);
                    final boolean pinEmpty = ((pinField.length() == 0) && needPin);

                    final int minPasswordLength = 10;
                    final boolean passwordLongEnough = (passwordField.length() >= minPasswordLength);
                    final boolean pinLongEnough = ((pinField.length() >= 4) || !needPin);
                    validateButton.setEnabled(!passwordEmpty & !pinEmpty & passwordLongEnough & pinLongEnough);
                }
            });

            pinField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Don't care
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Don't care
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Unlike the password watcher, this one always requires a PIN of at least four
                    // characters.
                    final boolean passwordEmpty = (passwordField.length() == 0);
                    final boolean pinEmpty = (pinField.length() == 0);

                    final int minPasswordLength = 10;
                    final boolean passwordLongEnough = (passwordField.length() >= minPasswordLength);
                    final boolean pinLongEnough = (pinField.length() >= 4);
                    validateButton.setEnabled(!passwordEmpty & !pinEmpty & passwordLongEnough & pinLongEnough);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.StartupActivity");

        super.onStart();
    }
}
