/*
 * Screen for writing and sending feedback. onCreate reads two intent extras and fills the
 * category, bug-type and service spinners, or a single fixed category when the app is not
 * licensed. Spinner listeners decide which second spinner shows, and they rerun validationWatcher,
 * which enables the send button. send checks the email and starts SendFeedbackTask, whose
 * background step sendReport builds the report text. Choosing bug type 2 starts
 * ConnectionCheckTask, which sets adblockDetected and driveConnectable; sendReport later adds both
 * to the report.
 */
package com.fenvovo.authenticatorplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.activity.ThemedActivity;
import com.fenvovo.authenticatorplus.sync.SyncHelper;
import com.fenvovo.authenticatorplus.ui.NoOpHelper;
import com.fenvovo.authenticatorplus.ui.UiHelper;

import timber.log.Timber;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class FeedbackActivity extends ThemedActivity {

    /**
     * Intent extra key for text to put in the message field; when that text is non-empty it also
     * locks the category to position 1 and relaxes validation.
     */
    public static String prefillCommentExtra = "PREFILL_COMMENT";
    /**
     * Intent extra key for the licensed flag; if it is absent, onCreate treats the app as
     * licensed.
     */
    public static String licensedAppExtra = "LICENCED_APP";

    /**
     * The %s slot takes the service name verbatim, formatted with Locale.ENGLISH, to form each
     * service's logo image address.
     */
    private static final String LOGO_URL = "https://logos.service.example/%s.png";

    @BindView(R.id.feedback_category)
    Spinner feedbackCategory;
    @BindView(R.id.feedback_bug_type)
    Spinner feedbackBugType;
    @BindView(R.id.feedback_service)
    Spinner service;
    @BindView(R.id.feedback_email)
    EditText email;
    @BindView(R.id.feedback_message)
    EditText message;
    @BindView(R.id.feedback_message_hint)
    TextView messageHint;
    @BindView(R.id.feedback_button)
    Button sendButton;

    private boolean licensed;
    private String prefillComment = "";
    /**
     * Baseline whose length afterTextChanged subtracts, so that only text the user adds counts
     * toward the minimum message length.
     */
    private String prefilledMessage = "";
    /**
     * Written by ConnectionCheckTask on its worker thread and read later by sendReport and
     * showConnectionResult; it is never reset, so a value from an earlier check persists.
     */
    private boolean adblockDetected = false;
    private boolean driveConnectable = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.feedback_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.FeedbackActivity");
        super.onCreate(savedInstanceState);
        // Fills the @BindView fields; every later step in onCreate uses them, so it must run
        // first.
        ButterKnife.bind(this);
        // Becomes null when the extra is absent, replacing the empty-string default.
        prefillComment = getIntent().getStringExtra(prefillCommentExtra);
        licensed = getIntent().getBooleanExtra(licensedAppExtra, true);
        if (licensed) {
            ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this,
                    R.array.feedback_type, android.R.layout.simple_spinner_item);
            categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            feedbackCategory.setAdapter(categoryAdapter);

            // Position 0 of this adapter acts as a placeholder: the adapter draws it differently,
            // and validation in category 1 requires a non-zero selection.
            ServiceAdapter serviceAdapter = new ServiceAdapter(this, R.layout.feedback_service_list, AccountStore.getInstance().getIssuerEmailPairs());
            service.setAdapter(serviceAdapter);

            ArrayAdapter<CharSequence> bugTypeAdapter = ArrayAdapter.createFromResource(this,
                    R.array.feedback_bug_type, android.R.layout.simple_spinner_item);
            bugTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            feedbackBugType.setAdapter(bugTypeAdapter);

            feedbackCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                    // Category 0 shows the bug-type spinner, category 1 shows the service spinner,
                    // and any other category hides both.
                    switch (position) {
                        case 0:
                            feedbackBugType.setVisibility(View.VISIBLE);
                            service.setVisibility(View.GONE);
                            break;
                        case 1:
                            feedbackBugType.setVisibility(View.GONE);
                            service.setVisibility(View.VISIBLE);
                            break;
                        default:
                            service.setVisibility(View.GONE);
                            feedbackBugType.setVisibility(View.GONE);
                            break;
                    }
                    // Spinner changes do not fire text watchers, so validation is rerun by hand;
                    // the watcher never reads its Editable argument, which makes null acceptable.
                    validationWatcher.afterTextChanged(null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            feedbackBugType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Bug type 1 only shows a hint. Bug type 2 runs the connection check, whose
                    // findings sendReport adds to the report when bugId is 2.
                    switch (position) {
                        case 1:
                            SnackbarUtil.showText(FeedbackActivity.this, getString(R.string.feedback_sync_type));
                            break;
                        case 2:
                            // Both branches run the check off the main thread; they differ only in
                            // which executor is used.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                new ConnectionCheckTask().execute();
                            } else {
                                new ConnectionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            break;
                        default:
                            break;

                    }
                    validationWatcher.afterTextChanged(null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            service.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Position 0 is the placeholder, so it leaves the hint unchanged; other rows
                    // choose the hint text by whether the pair's service name is empty.
                    if (position != 0) {

                        final String serviceName = ((Pair<String, String>) service.getItemAtPosition(position)).first;
                        if (TextUtils.isEmpty(serviceName)) {
                            messageHint.setVisibility(View.VISIBLE);
                            messageHint.setText(getString(R.string.no_service_name_hint));
                        } else {
                            messageHint.setVisibility(View.VISIBLE);
                            messageHint.setText(getString(R.string.include_website));
                        }
                    }
                    validationWatcher.afterTextChanged(null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // A prefilled comment forces category 1 and stops the user changing it, which sends
            // validation down its relaxed branch.
            if (AppUtils.isNotEmpty(prefillComment)) {
                feedbackCategory.setSelection(1);
                feedbackCategory.setEnabled(false);
            }
        } else {
            // With this one-item adapter the category stays at 0, while feedbackBugType gets no
            // adapter; its selection then reads INVALID_POSITION, so bugTypeSelected is still
            // true.
            final ArrayAdapter<CharSequence> categoryAdapter = new ArrayAdapter<>(FeedbackActivity.this, android.R.layout.simple_spinner_item, new String[]{"Unlicensed App"});
            feedbackCategory.setAdapter(categoryAdapter);
            feedbackCategory.setSelection(0);
            feedbackCategory.setEnabled(false);
        }

        if (AppUtils.isNotBlank(prefillComment)) {
            // Otherwise prefilledMessage stays empty, and the length baseline used in validation
            // is zero.
            prefilledMessage = prefillComment;
        }
        // The text is set before the watcher is attached, so this assignment does not itself run
        // validation.
        message.setText(prefilledMessage);
        // Validation reruns on edits to these two fields and on spinner changes.
        message.addTextChangedListener(validationWatcher);
        email.addTextChangedListener(validationWatcher);
    }

    /**
     * Used by ConnectionCheckTask for its failure alert; the OK button has no listener and only
     * closes the dialog.
     */
    private Dialog buildAlertDialog(final int title, final int message, final int icon) {
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setPositiveButton(R.string.ok, null)
                .create();
    }


    @OnFocusChange(R.id.feedback_email)
    public void emailFocusChanged(boolean focused) {
        // Gaining focus clears any earlier warning; losing focus flags an empty address or one
        // that fails Patterns.EMAIL_ADDRESS.
        if (focused) {
            email.setError(null);
        } else {

            String mail = email.getText().toString();
            boolean valid = AppUtils.isNotEmpty(mail) && Patterns.EMAIL_ADDRESS.matcher(mail).matches();
            if (!valid) {
                email.setError(getResources().getString(R.string.feedback_no_email_warning));
            }
        }
    }

    TextWatcher validationWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // Category 1 needs no added text, while other categories need 10 added characters. For
            // example, with a 20-character prefill a 28-character message adds 8, which fails.
            final int MINIMUM_ADDITIONAL_MESSAGE_LENGTH = feedbackCategory.getSelectedItemPosition() == 1 ? 0 : 10;
            boolean messageNotEmpty = message.length() != 0;
            boolean messageMinimumLength = messageNotEmpty && message.length() - prefilledMessage.length() >= MINIMUM_ADDITIONAL_MESSAGE_LENGTH;
            boolean emailNotEmpty = email.length() != 0;
            boolean emailValid = emailNotEmpty && Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches();
            // The service check binds only in category 1, and the bug-type check binds only in
            // category 0; in each spinner, position 0 counts as nothing chosen.
            boolean serviceNameAdded = feedbackCategory.getSelectedItemPosition() != 1 || service.getSelectedItemPosition() != 0;
            boolean bugTypeSelected = feedbackCategory.getSelectedItemPosition() != 0 || feedbackBugType.getSelectedItemPosition() != 0;
            // With a prefilled comment or category 1, a valid email and a picked service are the requirements for
            // sending.
            if (AppUtils.isNotEmpty(prefillComment) || feedbackCategory.getSelectedItemPosition() == 1) {
                sendButton.setEnabled(emailValid && serviceNameAdded);
            } else {
                // Other categories must also have a non-empty message of the minimum added length
                // and, in category 0, a chosen bug type.
                boolean validationResult = emailValid && messageNotEmpty && messageMinimumLength && serviceNameAdded && bugTypeSelected;
                sendButton.setEnabled(validationResult);
            }
        }
    };

    @OnClick(R.id.feedback_button)
    public void send() {
        String mail = email.getText().toString();
        if (!TextUtils.isEmpty(mail) && (!AppUtils.isNotEmpty(mail) || Patterns.EMAIL_ADDRESS.matcher(mail).matches())) {

            email.setError(null);
            // The installer name can be null or empty, for instance when no installer is recorded,
            // and then "None" is reported.
            String installer = getPackageManager().getInstallerPackageName(getPackageName());
            if (TextUtils.isEmpty(installer)) {
                installer = "None";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The argument order matters: sendFeedback casts them by index as email, boxed
                // category int, message and installer.
                new SendFeedbackTask().execute(email.getText().toString(), feedbackCategory.getSelectedItemPosition(), message.getText().toString(), installer);
            } else {
                new SendFeedbackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email.getText().toString(), feedbackCategory.getSelectedItemPosition(), message.getText().toString(), installer);
            }

        } else {
            email.setError(getResources().getString(R.string.feedback_no_email_warning));
        }

    }

    /**
     * Runs on the SendFeedbackTask background thread and reads the spinners from there. Category 1
     * adds the chosen service and category 0 adds the bug type. The same text then goes to
     * Crashlytics, the pending-feedback queue and the sync request.
     */
    private void sendReport(String mail, int category, String comment, String installer) {

        // Reads INVALID_POSITION (-1) when the spinner has no adapter, as in the unlicensed case;
        // it is replaced by 3 so that the bugTypes lookup below stays in range.
        int bugId = feedbackBugType.getSelectedItemPosition();
        if (bugId == Spinner.INVALID_POSITION) {
            bugId = 3;
        }

        // Indexed by category only when licensed; the unlicensed spinner's single item does not
        // come from this array.
        final CharSequence[] categories = getResources().getTextArray(R.array.feedback_type);
        StringBuilder stringBuilder = new StringBuilder();
        // For example, category 1 with service "Foo", comment "Hi" and installer "None" yields
        // "Service : Foo", two newlines, three more newlines, "Hi", then a blank line and
        // "Installer : None".
        if (category == 1) {
            final Pair<String, String> serviceItem = (Pair<String, String>) service.getSelectedItem();
            String serviceName = serviceItem.first;
            if (!AppUtils.isNotEmpty(serviceName)) {
                serviceName = getString(R.string.feedback_no_service);
            }
            stringBuilder.append("Service : ").append(serviceName);
            stringBuilder.append("\n\n");
        }
        // Category 0 also covers the unlicensed screen, whose only category sits at position 0;
        // there bugId becomes 3 and that bug type label is added.
        if (category == 0) {
            stringBuilder.append("\n");
            final CharSequence[] bugTypes = getResources().getTextArray(R.array.feedback_bug_type);
            stringBuilder.append("Bug type : ").append(bugTypes[bugId]);
            if (bugId == 2) {
                stringBuilder.append("\nAdblock : ").append(adblockDetected ? "Yes" : "No");
                stringBuilder.append("\nAble to connect GDrive : ").append(driveConnectable ? "Yes" : "No");
                stringBuilder.append("\nInternet Connection : ").append(AppUtils.isNetworkConnected(FeedbackActivity.this) ? "Yes" : "No");
            }
        }
        stringBuilder.append("\n").append("\n").append("\n");
        stringBuilder.append(comment).append("\n\nInstaller : ").append(installer);

        Crashlytics.setString("Message", stringBuilder.toString());
        Crashlytics.logException(new ReportException());
        Crashlytics.setUserEmail(mail);
        Crashlytics.setString("App Email", mail);
        // Licensed feedback is filed under the selected category's label; unlicensed feedback uses
        // a fixed label.
        if (licensed) {
            Preferences.queuePendingFeedback(mail, stringBuilder.toString(), categories[category].toString(), this);
        } else {
            Preferences.queuePendingFeedback(mail, stringBuilder.toString(), "Unlicensed App", this);
        }

        // The sync request receives the same text that was queued and logged.
        SyncHelper.requestFeedbackSync(mail, stringBuilder.toString());
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.FeedbackActivity");
        super.onResume();

    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.FeedbackActivity");
        super.onStart();

    }

    class SendFeedbackTask extends AsyncTask<Object, Void, Void> {

        /**
         * Shown on the main thread before the work starts and dismissed in showResult once
         * sendReport returns.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = UiHelper.createProgressDialog(FeedbackActivity.this, R.string.feedback_progress_text);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... params) {
            return sendFeedback(params);
        }

        protected Void sendFeedback(Object... params) {
            // The casts rely on the order used in send; the (int) cast unboxes the Integer
            // category.
            sendReport((String) params[0], (int) params[1], (String) params[2], (String) params[3]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        protected void showResult(Void result) {
            try {
                // Any exception from dismissing is swallowed so that the result handling below
                // still runs.
                progressDialog.dismiss();
            } catch (Exception ignored) {

            }
            // The report is already queued at this point. When online, the screen thanks the user
            // and closes; when offline, a dialog is shown first and the screen closes after OK.
            if (AppUtils.isNetworkConnected(FeedbackActivity.this)) {
                Toast.makeText(FeedbackActivity.this, R.string.feedback_thanks, Toast.LENGTH_LONG).show();
                finish();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(FeedbackActivity.this);
                builder.setTitle(R.string.feedback_offline_title).setMessage(R.string.feedback_offline_message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(FeedbackActivity.this, R.string.feedback_thanks, Toast.LENGTH_LONG).show();
                        finish();
                    }
                }).show();
            }
        }
    }

    /**
     * Each item pairs a service name (first) with a second text shown beside it. getView draws the
     * closed spinner and getDropDownView draws the list rows, and both handle the position 0
     * placeholder separately.
     */
    class ServiceAdapter extends ArrayAdapter<Pair<String, String>> {
        private LayoutInflater inflater;
        /**
         * Holds the holder of the row most recently drawn; it is reassigned on every call.
         */
        private ViewHolder holder;

        ServiceAdapter(Context ctx, int resource, Pair<String, String>[] names) {
            super(ctx, resource, names);
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Recycled rows carry their holder in the tag, so views are inflated and bound only
            // for new rows.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.feedback_service_list, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            Pair<String, String> item = getItem(position);
            String serviceName = item.first;
            String message = item.second;
            // In the drop-down list the placeholder row is blank, because both its text and its
            // icon are hidden.
            if (position == 0) {
                holder.service.setVisibility(View.GONE);
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.service.setVisibility(View.VISIBLE);
                // For example, ("Foo", "x") shows "Foo : x"; an empty name shows only "x".
                holder.service.setText(AppUtils.isNotEmpty(serviceName) ? serviceName + " : " + message : message);
                holder.icon.setVisibility(View.VISIBLE);
                Glide.with(FeedbackActivity.this)
                        .load(String.format(Locale.ENGLISH, LOGO_URL, serviceName))
                        .into(holder.icon);
            }
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.feedback_service_list, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            Pair<String, String> item = getItem(position);
            String serviceName = item.first;
            String message = item.second;
            // In the closed spinner, the placeholder shows its second text with no icon; the
            // icon's visibility is set on every call because rows are recycled.
            if (position == 0) {
                holder.icon.setVisibility(View.GONE);
                holder.service.setText(message);
            } else {
                holder.service.setText(AppUtils.isNotEmpty(serviceName) ? serviceName : getString(R.string.feedback_no_service));

                Glide.with(FeedbackActivity.this)
                        .load(String.format(Locale.ENGLISH, LOGO_URL, serviceName))
                        .into(holder.icon);
                holder.icon.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Fields are filled by ButterKnife.bind(this, v) from the inflated row; the matching
         * binder assigns them.
         */
        class ViewHolder {

            @BindView(R.id.feedback_service_text)
            TextView service;

            @BindView(R.id.feedback_service_image)
            ImageView icon;

            public ViewHolder(View v) {
                ButterKnife.bind(this, v);
            }
        }
    }

    /**
     * Checks whether the logo server's icon list can be fetched and whether the googledrive.com
     * host resolves to 127.0.0.1. It records the two answers in the activity's fields and alerts
     * the user on failure.
     */
    private class ConnectionCheckTask extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = UiHelper.createProgressDialog(FeedbackActivity.this, R.string.connecting_to_logo_server);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Request request;
            InputStream inputStream = null;
            // A new client is built on every run; the fetched body is only opened and closed,
            // never read.
            OkHttpClient client = new OkHttpClient();
            NoOpHelper.ignore(client);
            try {
                URL url = new URL("https://logos.service.example/icons.txt");
                request = new Request.Builder()
                        .url(url)
                        .build();

                // FirebasePerfOkHttpClient.execute runs the call synchronously while recording it
                // for Firebase Performance Monitoring.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                // Closed in finally, which releases the response and its connection.
                inputStream = response.body().byteStream();
                // A non-2xx response is turned into an IOException; the catch below turns that
                // into false and leaves both flags unchanged.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }

                // An ad blocker typically resolves the host to the loopback address
                adblockDetected = InetAddress.getByName("googledrive.com").getHostAddress().equals("127.0.0.1");
                // Resolves the host a second time only to log the address.
                Timber.d("hostadresss -------  %s", InetAddress.getByName("googledrive.com").getHostAddress());
                driveConnectable = true;
                return driveConnectable && !adblockDetected;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached after any caught exception, which reports failure.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showConnectionResult(result);
        }

        protected void showConnectionResult(Boolean result) {
            try {

                progressDialog.dismiss();
            } catch (Exception ignored) {

            }
            Timber.d("Result  %s", result);
            if (!result) {
                // Picks the ad blocker message when adblockDetected is set, from this run or an
                // earlier one, and otherwise the no-connection message.
                final int MESSAGE = adblockDetected ? R.string.gdrive_connection_failed_adblock : R.string.gdrive_connection_failed_no_connection;
                buildAlertDialog(R.string.gdrive_connection_failed_title, MESSAGE, android.R.drawable.stat_notify_error).show();
            }
        }
    }

    /**
     * An instance is logged to Crashlytics so the feedback values set just before it travel with
     * a report. It is never thrown.
     */
    class ReportException extends RuntimeException {

    }
}
