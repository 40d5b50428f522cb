/*
 * Enrolls a new Battle.net authenticator and lets the user save it. onCreate finishes at once when
 * there is no network. Otherwise FetchAccountTask calls TimeSync.enroll("EU") off the main thread
 * and hands the account to onAccountLoaded. Once account is set, a Handler-driven ticker
 * regenerates the code each time the 30-second window wraps and keeps the countdown indicator
 * moving; onStart, onResume and onPause restart or stop it. addClicked stores the time offset and
 * the account, then returns to AuthenticatorActivity. The ticker may only be posted after account
 * is non-null, since run() reads account.timeOffset.
 */
package com.fenvovo.authenticatorplus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.fenvovo.authenticatorplus.activity.ThemedActivity;
import com.fenvovo.authenticatorplus.ui.UiHelper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class AddBattlenetActivity extends ThemedActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_battlenet;
    }

    @BindView(R.id.battlenet_serial)
    TextView mSerial;

    @BindView(R.id.battlenet_code)
    TextView mCode;

    @BindView(R.id.battlenet_countdown_icon)
    CountdownIndicator indicator;

    @BindView(R.id.battlenet_username)
    EditText userName;

    @BindView(R.id.battlenet_help_text)
    TextView helpText;

    /** Current account object, or null if there is none. */
    private TimeSync.BattleNetAccount account;
    /** Holds the current authentication code. */
    private String authCode;
    /**
     * Fraction of the period still remaining, as passed to the countdown indicator; setPhase
     * stores one minus the elapsed fraction.
     */
    private double phase;

    private Handler handler = new Handler();
    /**
     * Position within the period at the previous tick, or -1 to force a new code on the next tick.
     */
    private int lastTickMs = -1;
    /** Refreshes the code at each new 30-second period and updates the countdown every 50 ms. */
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // The clock plus the server offset, reduced modulo 30000, is the millisecond position
            // in the current period; it stays below 30000, so the int cast cannot overflow.
            int tickMs = (int) ((System.currentTimeMillis() + account.timeOffset) % 30000);
            // A position lower than the last one means the period wrapped, for example 29980
            // followed by 30, so a new code is generated.
            if (lastTickMs == -1 || tickMs < lastTickMs) {
                refreshCode();
            }
            lastTickMs = tickMs;
            handler.postDelayed(this, 50);
            updateFromTime(tickMs);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.AddBattlenetActivity");
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        // Without a network the activity finishes before enrollment starts, so account stays null
        // and the ticker is never posted.
        if (!AppUtils.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.internet_not_available_battlenet, Toast.LENGTH_LONG).show();
            finish();
        } else {
            Linkify.addLinks(helpText, Linkify.ALL);
            // Both branches run doInBackground on a background thread; from KITKAT on, plain
            // execute() is used, and older versions name the thread-pool executor explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                new FetchAccountTask().execute();
            } else {
                new FetchAccountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @OnClick(R.id.battlenet_add)
    public void addClicked() {
       // Only an empty name is refused; a name made only of spaces passes. The account is saved
       // with a null third argument, type BNET, the default counter, the Battle.net issuer and its
       // serial.
       if(userName.getText().length() > 0) {
           Preferences.setBattlenetTimeOffset(this, account.timeOffset);
           AuthenticatorActivity.addAccountToCurrentCategory(this, userName.getText().toString(), account.secret, null,
                   AccountDb.AccountType.BNET, AccountDb.DEFAULT_COUNTER, "Battle.net\u00ae", account.serial);
           Preferences.setBattlenetTimeOffset(this, account.timeOffset);
           AnalyticsTracker.logSettingChanged("Battle.net account added");
           Intent i = new Intent(this, AuthenticatorActivity.class);
           // CLEAR_TOP brings an existing AuthenticatorActivity forward and closes the screens
           // above it, and finish() removes this screen as well.
           i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           startActivity(i);
           finish();
       } else {
           // With an empty name the field shakes and shows an error, and nothing is saved.
           AppUtils.createShakeAnimator(userName).start();
           userName.setError(getResources().getString(R.string.battlenet_username_empty));
       }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.AddBattlenetActivity");
        super.onStart();
        if (account != null) {
            // Removing pending callbacks first keeps two ticker chains from running at once, which
            // would double the tick rate.
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, 50);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticker while the screen is hidden; onResume restarts it.
        handler.removeCallbacks(ticker);
    }

    private void setPhase(double phase) {
        // Inverts the fraction: 7500 ms elapsed gives 0.25, so the indicator receives 0.75, the
        // share of the period left.
        this.phase = 1.0 - phase;
        applyPhase();
    }

    /** Regenerates the TOTP authentication code and updates the TOTP display item. */
    private void refreshCode() {
        generateAuthCode();
        // setPhase(1.0) empties the indicator; the same tick then calls updateFromTime with the
        // real position.
        setPhase(1.0);
    }

    private void generateAuthCode() {
        try {
            authCode = TimeSync.generateCode(account.secret, account.timeOffset);
            mCode.setText(authCode);
            timber.log.Timber.d("mCurrentAuthCode updated");
        } catch (NoSuchAlgorithmException | InvalidKeyException | IOException e) {
            e.printStackTrace();
        }
    }
    /** Applys the current progress phase to the timer icon. */
    private void applyPhase() {
        indicator.setPhase(phase);
    }


    /**
     * Updates the countdown from the time elapsed in the current 30-second period.
     *
     * @param currentTime milliseconds elapsed in the current period
     */
    private void updateFromTime(long currentTime) {
        // Divides the position by the period length from AppUtils.secondsToMillis(30L) to get the
        // elapsed fraction for setPhase.
        setPhase((double) currentTime / AppUtils.secondsToMillis(30L));
    }

    private class FetchAccountTask extends AsyncTask<String, Void, TimeSync.BattleNetAccount> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            progressDialog = UiHelper.createProgressDialog(AddBattlenetActivity.this, R.string.connecting_to_server);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(TimeSync.BattleNetAccount account) {
            onAccountLoaded(account);
        }

        @Override
        protected TimeSync.BattleNetAccount doInBackground(String... languages) {
            // Enrollment uses the "EU" region; IO or algorithm errors are printed and leave
            // account null.
            TimeSync timeSync = new TimeSync();
            TimeSync.BattleNetAccount account = null;
            try {
                account = timeSync.enroll("EU");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // An account without a secret or a serial is treated like a failed enrollment.
            if (account == null || !AppUtils.isNotEmpty(account.secret) || !AppUtils.isNotEmpty(account.serial)) {
                return null;
            } else {
                return account;
            }
        }

        protected void onAccountLoaded(TimeSync.BattleNetAccount account) {
            try {
                // Any exception from dismissing the dialog is swallowed, so the result is still
                // handled.
                progressDialog.dismiss();
            } catch (Exception e) { }
            // On success the account is stored, its serial is shown and the ticker starts; a null
            // result shows a toast and closes the screen.
            if (account != null) {
                AddBattlenetActivity.this.account = account;
                mSerial.setText(account.serial);

                handler.removeCallbacks(ticker);
                handler.postDelayed(ticker, 50);
            } else {
                Toast.makeText(AddBattlenetActivity.this, R.string.battlenet_notavailable, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.AddBattlenetActivity");
        super.onResume();
        // onPause stops the ticker, so it restarts here; -1 forces a fresh code for the current period.
        if (account != null) {
            lastTickMs = -1;
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, 50);
        }
    }
}
