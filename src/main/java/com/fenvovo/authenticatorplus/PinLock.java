package com.fenvovo.authenticatorplus;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import timber.log.Timber;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.activity.ThemedActivity;
import com.fenvovo.authenticatorplus.crypto.Crypto;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import com.fenvovo.authenticatorplus.d.FingerprintErrorEvent;
import com.fenvovo.authenticatorplus.d.FingerprintHelpEvent;
import com.fenvovo.authenticatorplus.d.FingerprintSuccessEvent;
import com.fenvovo.authenticatorplus.finger.FingerprintAuthHelper;
import com.fenvovo.authenticatorplus.finger.FingerprintException;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/**
 * An activity for entering, setting up or reading back the PIN that unlocks the app.
 */
public class PinLock extends ThemedActivity implements TextWatcher, View.OnClickListener, View.OnKeyListener, View.OnLongClickListener {
    // Normal mode operational parameters
    private boolean useDigitViews = false;
    private boolean settingPin = false;
    private boolean gettingCurrentPin = false;

    // Normal mode UI elements
    @BindView(R.id.pin_title)
    TextView titleText;
    private EditText pinField;
    @BindView(R.id.pin_lock_progress)
    SmoothProgressBar progressBar;
    private View enterButton;
    private View deleteButton;
    @BindView(R.id.digits_container)
    LinearLayout digitsContainer;
    @BindView(R.id.dialpad)
    TableLayout dialpad;

    // Digit mode UI elements
    @BindView(R.id.digit1)
    EditText digit1;
    @BindView(R.id.digit2)
    EditText digit2;
    @BindView(R.id.digit3)
    EditText digit3;
    @BindView(R.id.digit4)
    EditText digit4;
    @BindView(R.id.failed_attempts)
    TextView failedUnlockMsg;

    @BindView(R.id.del)
    ImageButton newDelButton;
    final private static int[] DIGIT_BUTTON_IDS = {R.id.one, R.id.two, R.id.three,
            R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine,
            R.id.zero, R.id.del};
    private String firstPin;
    private int currentDigitIndex = 1;
    private int lastDigitIndex = 0;

    // Common
    private int failedAttempts = 0;
    private FingerprintAuthHelper fingerprintHelper;
    private boolean fingerprintReauthNeeded = false;

    /**
     * True if the user pressed "Enter" (or similar affordance) and we have passed the pin off to another
     * thread for processing.
     */
    private boolean submitting = false;


    /**
     * Milliseconds left of the running lockout, 0 if none.
     */
    long lockoutMillisRemaining = 0;

    /**
     * The running lockout countdown, cancelled when the activity is destroyed.
     */
    private CountDownTimer lockoutTimer;

    @Override
    protected int getLayoutResId() {
        return R.layout.pin_screen;
    }

    @Override
    protected int getThemeOverride() {
        return Preferences.isDarkTheme() ? -1 : R.style.AuthenticatorTheme_NoTitleBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.PinLock");
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);


        if (getIntent().getBooleanExtra("PIN_SETUP", false)){

            titleText.setText(R.string.pin_setup_button);
            settingPin = true;
            // Setup always starts in single-field mode. The flag is cleared here, before it is
            // read below, and is set again in onPinAccepted only for a 4-character PIN.
            Preferences.setFourDigitPin(this, false);
        } else if (getIntent().getBooleanExtra("GET_CURRENT_PIN", false)){

            titleText.setText(R.string.get_pin_button);
            gettingCurrentPin = true;
        }

        useDigitViews = Preferences.isFourDigitPin(this);
        if (!useDigitViews){
            setupPinField();
        } else {
            showDigitViews();
        }
        // Register the digit button listeners, if the digit buttons are present.
        if (findViewById(R.id.one) != null){
            setDigitButtonListeners();
        }

        if(PinFormats.isMarshmallowOrLater && Preferences.isFingerprintEnabled()){
            fingerprintHelper = new FingerprintAuthHelper(this);
        }

    }

    /**
     * Configure the digit views for pin entry mode.
     */
    private void showDigitViews(){
        digit1.setTransformationMethod(new PasswordMaskTransformation());
        digit2.setTransformationMethod(new PasswordMaskTransformation());
        digit3.setTransformationMethod(new PasswordMaskTransformation());
        digit4.setTransformationMethod(new PasswordMaskTransformation());
        digit1.setVisibility(View.VISIBLE);
        digit2.setVisibility(View.VISIBLE);
        digit3.setVisibility(View.VISIBLE);
        digit4.setVisibility(View.VISIBLE);
        newDelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Configure and show the single PIN field with its enter and delete buttons.
     */
    private void setupPinField(){

        pinField = (EditText) findViewById(R.id.digits);
        pinField.setTransformationMethod(new PasswordMaskTransformation());
        pinField.setKeyListener(DialerKeyListener.getInstance());
        pinField.setOnClickListener(this);
        pinField.setOnKeyListener(this);
        pinField.setLongClickable(false);
        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);
        enterButton = findViewById(R.id.enter);
        enterButton.setOnClickListener(this);

        pinField.setVisibility(View.VISIBLE);
        enterButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!useDigitViews) {
            // pinField is assigned only in setupPinField, so in digit mode it stays null and no
            // watcher can be added.
            pinField.addTextChangedListener(this);
        }
    }

    /**
     * Registers this activity as click listener of the dialpad buttons.
     */
    private void setDigitButtonListeners(){
        for (int i : DIGIT_BUTTON_IDS) {
            findViewById(i).setOnClickListener(this);
        }
    }

    /**
     * Send the keycode to the current field.
     *
     * @param keyCode Keycode representing the pressed number.
     */
    private void sendKeyCode(int keyCode){
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        if (!useDigitViews){
            pinField.onKeyDown(keyCode, event);
        } else {
            // Each press fills the next box and advances the index. The fourth digit submits at
            // once, so this mode needs no enter button.
            switch (currentDigitIndex){
                case 1:
                    digit1.onKeyDown(keyCode, event);
                    // clears errors on digit #4
                    if (digit4.getError() != null) {
                        digit4.setError(null);
                    }
                    lastDigitIndex = 1;
                    currentDigitIndex = 2;
                    break;
                case 2:
                    digit2.onKeyDown(keyCode, event);
                    lastDigitIndex = 2;
                    currentDigitIndex = 3;
                    break;
                case 3:
                    digit3.onKeyDown(keyCode, event);
                    lastDigitIndex = 3;
                    currentDigitIndex = 4;
                    break;
                case 4:
                    digit4.onKeyDown(keyCode, event);
                    lastDigitIndex = 4;
                    submitPin();
                    break;
            }
        }
    }

    /**
     * @return PIN values appended in order.
     */
    private String readDigits(){
        return digit1.getText().toString() + digit2.getText().toString() +
                digit3.getText().toString() + digit4.getText().toString();
    }

    /**
     * When setting up a PIN, asks for it a second time and compares both entries; otherwise accepts
     * the entered PIN.
     */
    private void submitPin(){
        if (settingPin) {
            if (firstPin == null) {
                firstPin = pinField.getText().toString();
                pinField.setText("");
                titleText.setText(R.string.reenter);
            } else if (firstPin.equals(pinField.getText().toString())) {
                onPinAccepted();
            } else {
                titleText.setText(R.string.setup_pin);
                firstPin = null;
                pinField.setText("");
                pinField.requestFocus();
                pinField.setError(getResources().getString(R.string.login_pin_not_matching));
                Toast.makeText(this, R.string.login_pin_not_matching, Toast.LENGTH_LONG).show();
            }
        } else {
            onPinAccepted();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (view.getId()) {
            case R.id.digits:
                // Submits only on key up, so one Enter press submits once. Other keys return false
                // and reach the field normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER &&
                        keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    submitPin();
                    return true;
                }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.one:
                sendKeyCode(KeyEvent.KEYCODE_1);
                break;
            case R.id.two:
                sendKeyCode(KeyEvent.KEYCODE_2);
                break;
            case R.id.three:
                sendKeyCode(KeyEvent.KEYCODE_3);
                break;
            case R.id.four:
                sendKeyCode(KeyEvent.KEYCODE_4);
                break;
            case R.id.five:
                sendKeyCode(KeyEvent.KEYCODE_5);
                break;
            case R.id.six:
                sendKeyCode(KeyEvent.KEYCODE_6);
                break;
            case R.id.seven:
                sendKeyCode(KeyEvent.KEYCODE_7);
                break;
            case R.id.eight:
                sendKeyCode(KeyEvent.KEYCODE_8);
                break;
            case R.id.nine:
                sendKeyCode(KeyEvent.KEYCODE_9);
                break;
            case R.id.zero:
                sendKeyCode(KeyEvent.KEYCODE_0);
                break;
            case R.id.enter:
                submitPin();
                break;
            case R.id.deleteButton:
                sendKeyCode(KeyEvent.KEYCODE_DEL);
                break;
            case R.id.digits:
                // The cursor is shown only once there is text to place it in.
                if (pinField.length() != 0) {
                    pinField.setCursorVisible(true);
                }
                break;
            case R.id.del:
                // lastDigitIndex 0 means no box is filled, so nothing is cleared. Clearing box n
                // makes the next press fill box n again. For example, after three digits, delete
                // empties digit3, sets last to 2 and current to 3.
                switch (lastDigitIndex) {
                    case 1:
                        digit1.setText("");
                        lastDigitIndex = 0;
                        currentDigitIndex = 1;
                        break;
                    case 2:
                        digit2.setText("");
                        lastDigitIndex = 1;
                        currentDigitIndex = 2;
                        break;
                    case 3:
                        digit3.setText("");
                        lastDigitIndex = 2;
                        currentDigitIndex = 3;
                        break;
                    case 4:
                        digit4.setText("");
                        lastDigitIndex = 3;
                        currentDigitIndex = 4;
                        break;
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // Do nothing.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing.
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps the enter and delete buttons in step with every edit of the single field.
        updateSubmitState();
    }

    @Override
    protected void onStart() {

        AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.PinLock");
        super.onStart();

        EventBusHolder.getBus().register(this);

        if(PinFormats.isMarshmallowOrLater && Preferences.isFingerprintEnabled()) {
            // While enrolment is in progress the password must be encrypted again; otherwise the
            // sensor is used to decrypt it.
            if (fingerprintHelper.canUseFingerprint()) {
                try {
                    if (Preferences.isFingerprintEnrollProgress()) {
                        fingerprintHelper.startEncryptionSetup();
                    } else {
                        fingerprintHelper.startDecryption();
                    }
                } catch (FingerprintException e) {
                    // On failure a message is shown, and the PIN pad stays usable.
                    SnackbarUtil.showMessage(this, R.string.fingerprint_error_desc);
                    com.crashlytics.android.Crashlytics.logException(e);
                }

            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusHolder.getBus().unregister(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lockoutTimer != null) {
            lockoutTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.PinLock");
        super.onResume();
        if (!useDigitViews) {
            // updateSubmitState reads pinField, which is null in digit mode.
            updateSubmitState();
        }

        long endTime = System.currentTimeMillis();
        Timber.d("------->Time to launch in %s millis in secs - %s", endTime-StartupActivity.startTime, TimeUnit.MILLISECONDS.toSeconds(endTime-StartupActivity.startTime));
    }

    /**
     * Restart the app through {@link StartupActivity}, telling it that the stored key could not be
     * read.
     */
    private void restartApp(){
        final Intent intent = new Intent(getApplicationContext(), StartupActivity.class);
        // Tells StartupActivity that the stored value could not be read. CLEAR_TOP closes any
        // activities above an existing StartupActivity.
        intent.putExtra("ANDROID_BUG", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Called when the entered PIN was rejected - clears the digits from our input fields or shows
     * the error on the PIN field with a shake animation, and records the failed attempt.
     */
    private void resetPinInput(){
        if (useDigitViews) {
            digit1.setText("");
            digit2.setText("");
            digit3.setText("");
            digit4.setText("");
            digit4.setError("");
            digit1.requestFocus();
            currentDigitIndex = 1;
            lastDigitIndex = 0;
        } else {
            pinField.requestFocus();
            pinField.setError(getResources().getString(R.string.incorrect_pin));
            AppUtils.createShakeAnimator(pinField).start();
            AppUtils.createShakeAnimator(digit1).start();
            AppUtils.createShakeAnimator(digit2).start();
            AppUtils.createShakeAnimator(digit3).start();
            AppUtils.createShakeAnimator(digit4).start();
        }
        // Re-enables the input that PinCheckTask.onPreExecute disabled.
        digitsContainer.setEnabled(true);
        dialpad.setEnabled(true);
        // This may start a lockout or wipe the app data.
        recordFailedAttempt();
        setProgressVisible(true);
        failedUnlockMsg.setText(R.string.incorrect_pin);

    }

    /**
     * Called when the correct password has been entered for unlocking the database. Opens the
     * main app. (AuthenticatorActivity)
     */
    private void openAuthenticator(){
        finish(); // Close the lock screen
        LockManager.INSTANCE.clearLastClosed();
        final Intent intent = getIntent();
        final Intent newIntent = new Intent(this, AuthenticatorActivity.class);
        String gcmPayload = getIntent().getStringExtra("GCM_MESSAGE");
        String category = getIntent().getStringExtra("category");

        // Only one extra is passed on, in this priority: category, then GCM payload, then search
        // query.
        if(AppUtils.isNotEmpty(category)){
            newIntent.putExtra("category", category);
        } else if(gcmPayload != null) {
            newIntent.putExtra("GCM_MESSAGE",gcmPayload);
        } else if(Intent.ACTION_SEARCH.equals(intent.getAction()) || "com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())){
            String query = intent.getStringExtra("query");
            Timber.d("query  %s", query);
            newIntent.putExtra("com.google.android.gms.actions.SEARCH_ACTION", query);

        }
        // The import flag, an otpauth link and the "show PIN" organization of the launch intent
        // are handed on as StartupActivity.launchAuthenticator does.
        if (intent.getBooleanExtra("NEED_TO_IMPORT", false)) {
            newIntent.putExtra("NEED_TO_IMPORT", true);
        }
        if (intent.getData() != null && "otpauth".equals(intent.getData().getScheme())) {
            newIntent.setData(intent.getData());
        }
        if ("com.fenvovo.authenticatorplus.now.SHOW_PIN".equals(intent.getAction())
                && AppUtils.isNotEmpty(intent.getStringExtra("organization"))) {
            newIntent.putExtra("com.google.android.gms.actions.SEARCH_ACTION", intent.getStringExtra("organization"));
        }

        startActivity(newIntent);
        // Zero for both resources turns off the transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // take one second off the remaining lockout if more than that is left
            if (lockoutMillisRemaining > 1000) {
                lockoutMillisRemaining -= 1000;
            }
            outState.putInt("KEY_FAILED_ATTEMPTS", failedAttempts);
            outState.putLong("KEY_SECONDS_REMAINING", lockoutMillisRemaining);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            failedAttempts = savedInstanceState.getInt("KEY_FAILED_ATTEMPTS", 0);
            long lockoutMillis = savedInstanceState.getLong("KEY_SECONDS_REMAINING", 0);
            // The lockout resumes only when both values are non-zero. The saved milliseconds
            // become an end time on the boot clock: 11400 restored at elapsedRealtime 500000 ends
            // at 511400.
            if (failedAttempts != 0 && lockoutMillis != 0) {
                startLockoutTimer(lockoutMillis + SystemClock.elapsedRealtime());
            }
        }
    }

    /**
     * Shows the failed-attempts message and hides the progress bar when true, the other way round
     * when false.
     * @param progressVisible
     */
    private void setProgressVisible(boolean progressVisible) {
        if (progressVisible) {
            failedUnlockMsg.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            failedUnlockMsg.setVisibility(View.GONE);
        }
    }


    /**
     * Generic dialog showing a passed in title and message.
     */
    private void showDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .create()
                .show();
    }


    /**
     * Dialog explaining that the database and prefs will soon be wiped.
     * @param failedAttempts
     * @param remainAttempts
     */
    private void showWipeWarning(int failedAttempts, int remainAttempts) {
        showDialog(null, getString(R.string.failed_attempts_almost_at_wipe, failedAttempts, remainAttempts));
    }

    /**
     * Wipes the external app directory, preferences and database data.
     */
    private void wipeAppData(int failedAttempts) {
        Toast.makeText(this, getString(R.string.failed_attempts_now_wiping, failedAttempts), Toast.LENGTH_LONG).show();

        final File settingsDir = new File(DatabaseExporter.getExternalAppDirectory());
        deleteRecursively(settingsDir);

        // From KitKat the system clears all app data in one call, which also ends the process.
        // Below that, preferences and the database are removed by hand and the app is restarted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
        } else {
            Preferences.clearAll();

            final String dbFilename = getDatabasePath("databases").getPath();
            new File(dbFilename).delete();

            AppUtils.openStartupActivity(this);
        }
    }

    /**
     * Delete a directory and all its children.
     * @param rootDir The top-level root directory
     */
    void deleteRecursively(File rootDir){
        if (rootDir.isDirectory()){
            // Children go first because File.delete() fails on a non-empty directory.
            for(File child : rootDir.listFiles()) {
                deleteRecursively(child);
            }
        }
        rootDir.delete();
    }

    /**
     * Dialog telling the user how many attempts failed and how long the lockout lasts.
     */
    private void showAttemptsWarning() {
        // The 30 here is the lockout length in seconds and must match getLockoutEndTime.
        showDialog(null, getString(R.string.failed_pin_attempts_dialog_message, failedAttempts, 30));
    }

    /**
     * @return the time in milliseconds since boot when the lockout will end.
     */
    public long getLockoutEndTime(){
        // Uses the boot clock, so changing the wall clock cannot shorten the lockout. For example,
        // at 500000 ms since boot the lockout ends at 530000.
        return SystemClock.elapsedRealtime() + 30 * 1000;
    }

    /**
     * Initiates the lockout timer.
     *
     * @param endTime the time in milliseconds since boot to stop the lockout
     *                at.
     */
    private void startLockoutTimer(long endTime) {

        // Keys stay disabled until onFinish calls clearLockout.
        setKeysEnabled(false);
        setProgressVisible(true);
        // updates lockout time remaining every second
        long timeRemaining = endTime - SystemClock.elapsedRealtime();
        // Ticks about once a second. Seconds are truncated, so 29500 ms left shows as 29.
        lockoutTimer = new CountDownTimer(timeRemaining, 1000) {

            public void onTick(long millisUntilFinished) {
                // Kept so onSaveInstanceState can carry the lockout across recreation.
                lockoutMillisRemaining = millisUntilFinished;
                int seconds = (int) (millisUntilFinished / 1000);
                failedUnlockMsg.setText(getString(R.string.failed_attempts_countdown, seconds));

            }
            public void onFinish() {
                lockoutMillisRemaining = 0;
                clearLockout();
            }

        };
        lockoutTimer.start();
    }

    /**
     * Clears the lockout timer and re-enables buttons and fields.
     */
    private void clearLockout() {
        // INVISIBLE rather than GONE keeps the message's space in the layout.
        failedUnlockMsg.setVisibility(View.INVISIBLE);
        setKeysEnabled(true);
        if (useDigitViews){
            digit4.setError(null);
        } else {
            pinField.setError(null);
        }
    }

    /**
     * Sets whether the number buttons are enabled.
     *
     * @param enabled whether the buttons are enabled
     */
    private void setKeysEnabled(boolean enabled) {
        for (int i : DIGIT_BUTTON_IDS) {
            findViewById(i).setEnabled(enabled);
        }

        if (!useDigitViews) {
            // Enter, delete and the field exist only in single-field mode; a disabled field takes
            // no keyboard input or Enter. DIGIT_BUTTON_IDS already covers the dialpad, including del.
            pinField.setEnabled(enabled);
            findViewById(R.id.enter).setEnabled(enabled);
            findViewById(R.id.deleteButton).setEnabled(enabled);
        }
    }

    /**
     * Record a failed unlock attempt, start a lockout on every 5th attempt, warn before the wipe and
     * delete our data on the 15th failed attempt.
     */
    private void recordFailedAttempt() {
        failedAttempts++;
        if (failedAttempts % 5 == 0){
            startLockoutTimer(getLockoutEndTime());
        }
        Timber.d("failedUnlockAttempt  %s", failedAttempts);
        // attempts 11 to 14 show the wipe warning, 15 and more wipe the data;
        // below that every 5th failed attempt shows the "failed unlock attempts" dialog
        int step = 15 - failedAttempts;
        boolean showDialog = false;
        if (step < 5) {
            if (step > 0) {
                showWipeWarning(failedAttempts, step);
            } else {
                Timber.i("Too many unlock attempts; device will be wiped!");
                wipeAppData(failedAttempts);
            }
        } else if (failedAttempts % 5 == 0 ) {
            showDialog = true;
        }

        if (showDialog) {
            showAttemptsWarning();
        }
    }

    /**
     * Called once a PIN has been entered. Returns it to the caller when setting up or reading the
     * PIN, otherwise verifies it in the background. Must be called from the UI thread.
     */
    private void onPinAccepted() {
        // Restarts the launch-time measurement that onResume logs.
        StartupActivity.startTime = System.currentTimeMillis();
        // Prevents a second check from starting while one is running. onPinChecked resets the
        // flag.
        if (!submitting){
            submitting = true;
            // Retrieve the PIN if we don't already have it.
            String pin;
            if (useDigitViews){
                pin = readDigits();
            } else {
                pin = pinField.getText().toString();
            }

            if (settingPin) {
                // Return the chosen PIN to the caller.
                setResult(RESULT_OK, getIntent().putExtra("PICKED_PIN", pin));
                // A 4-character PIN switches later launches to the four-box entry.
                if (pin.length() == 4){
                    Preferences.setFourDigitPin(this, true);
                }
                finish();
            } else if (gettingCurrentPin) {
                // Return the PIN to the caller and get out of here.
                setResult(RESULT_OK, getIntent().putExtra("PICKED_PIN", pin));
                finish();
            } else {
                verifyPin(pin);
            }
        }
    }

    private void verifyPin(String pin){
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT){
            new PinCheckTask().execute(pin);
        }else {
            new PinCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pin);
        }
    }

    /**
     * Background task that checks the PIN and unlocks the master password.
     */
    class PinCheckTask extends AsyncTask<String, Integer, String>{
        @Override
        protected String doInBackground(String... params) {
            return checkPin(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onPinChecked(result);
        }

        @Override
        protected void onPreExecute() {
            digitsContainer.setEnabled(false);
            setProgressVisible(false);
            progressBar.progressiveStart();
            dialpad.setEnabled(false);
        }

        /**
         * Returns "ANDROID_BUG" when the stored value cannot be decrypted or is empty. Returns
         * null for a wrong PIN or a missing account store. Otherwise returns the master password.
         */
        protected String checkPin(String... params){
            String pin = params[0];
            Timber.d("PreferenceManager.useAndroidKeystore(getApplicationContext())  %s", Preferences.isUseAndroidKeystore(getApplicationContext()));
            String storedPassword = "";
            if(Preferences.isUseAndroidKeystore(getApplicationContext())){

                String cipherText = Preferences.getStoredValue(getApplicationContext(), "CIPHER");
                String pinAndPassword = "";
                try {
                    pinAndPassword = EncryptionHelper.decryptWithFixedKey(getApplicationContext(), cipherText);
                } catch (Crypto.CryptoException e) {
                    Timber.d(e, "AndroidRsaEngine.CannotDecryptException");
                    return "ANDROID_BUG";
                }
                int pinLength = Preferences.getPinLength(getApplicationContext());
                
                if (TextUtils.isEmpty(pinAndPassword)) {
                    final Exception ex = new Exception("empty master password, show recover screen");
                    Timber.d(ex, "AndroidRsaEngine.CannotDecryptException");
                    return "ANDROID_BUG";
                }

                // The decrypted value is the PIN followed by the master password. With a PIN
                // length of 4, "1234secret" gives PIN "1234" and password "secret".
                String pinReturned = pinAndPassword.substring(0,pinLength);
                if(!pinReturned.equals(pin)) {
                    return null;
                }
                String masterPassword = pinAndPassword.substring(pinLength);
                EncryptionHelper.setCredentials(pin, masterPassword);
                storedPassword = masterPassword;
            }else{
                // Without the keystore, any non-empty result of decrypt counts as success.
                storedPassword = EncryptionHelper.decrypt(getApplicationContext(), pin);
            }

            if(TextUtils.isEmpty(storedPassword)||AccountStore.getInstance() == null){
                return null;
            }else {
                return storedPassword;
            }
        }
        protected void onPinChecked(String result){
            if(AppUtils.isNotEmpty(result)){
                // The sentinel from checkPin sends the app back through StartupActivity.
                if(result.equals("ANDROID_BUG")){
                    restartApp();
                } else {
                    // After a fingerprint re-enrolment was requested, the unlocked password is
                    // handed to the helper and the enrolment flag is cleared once it is stored.
                    if(PinFormats.isMarshmallowOrLater && fingerprintReauthNeeded
                            && fingerprintHelper.setTextToEncrypt(EncryptionHelper.password)){
                        Preferences.setFingerprintEnrollProgress(false);
                        fingerprintReauthNeeded = false;
                    }
                    openAuthenticator();
                }
            } else {
                resetPinInput();

            }
            // Allows the next submission, whatever the outcome.
            submitting = false;
        }
    }

    /**
     * Update the UI to indicate whether the submit button is enabled.
     */
    private void updateSubmitState(){
        // Runs only while no attempt has failed; after that the buttons keep their last state.
        // Enter needs at least 4 characters and delete at least one, so "123" enables delete only.
        if (failedAttempts <= 0) {
            final boolean hasValue = pinField.length() != 0;
            final boolean isLongEnough = pinField.length() >= 4;
            enterButton.setEnabled(hasValue & isLongEnough);
            deleteButton.setEnabled(hasValue);
        }
    }

    /**
     * Executed when the user does a long click event.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.deleteButton) {
            pinField.getText().clear();
            // Clears the pressed state left by the long press. Returning true means no
            // single-delete click follows.
            deleteButton.setPressed(false);
            // Consume long click on the delete button
            return true;
        }
        return false;
    }

    @Subscribe
    public void onFingerprintSuccess(FingerprintSuccessEvent event){
        // Only decryption results unlock. The output is checked as the PIN, exactly like a typed
        // one.
        if(event.getMode()==Cipher.DECRYPT_MODE) {
            verifyPin(event.getOutput());
        }
    }

    @Subscribe
    public void onFingerprintError(FingerprintHelpEvent event){
        // Marks re-enrolment so that the next successful PIN unlock encrypts the password for the
        // fingerprint again.
        fingerprintReauthNeeded = true;
        Preferences.setFingerprintEnrollProgress(true);
        try {
            fingerprintHelper.startEncryptionSetup();
        } catch (FingerprintException e) {
            Timber.d(e,"error in re-auth");
        }
    }

    @Subscribe
    public void onFingerprintEnrolled(FingerprintErrorEvent event){
        // Sets the same re-enrolment flag, but does not restart encryption setup here.
        fingerprintReauthNeeded = true;
        Preferences.setFingerprintEnrollProgress(true);
    }

    /**
     * @param context
     * @return an Intent to navigate to PinLock
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, PinLock.class);
    }

}
