/*
 * Runs the first-launch setup wizard: a ViewPager shows one fragment per page from
 * WelcomeWizardModel plus a final review page, and Next, the step strip, Otto events and the
 * model's callbacks all move through it. Next checks each confirm page against the page before it
 * and keeps the password and PIN in fields that survive recreation through the saved state.
 * Finish, once storage permission is granted, starts loader 0, whose CredentialsLoader encrypts
 * and stores the credentials off the main thread. onLoadFinished then records preferences and
 * hands over to StartupActivity.
 */
package com.fenvovo.authenticatorplus.wizardpager;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.design.widget.Snackbar;
import timber.log.Timber;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.fenvovo.authenticatorplus.AppUtils;
import com.fenvovo.authenticatorplus.EventBusHolder;
import com.fenvovo.authenticatorplus.Preferences;
import com.fenvovo.authenticatorplus.R;
import com.fenvovo.authenticatorplus.RootDetector;
import com.fenvovo.authenticatorplus.SnackbarUtil;
import com.fenvovo.authenticatorplus.StartupActivity;
import com.fenvovo.authenticatorplus.UpgradeActivity;
import com.fenvovo.authenticatorplus.activity.BaseActivity;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import com.fenvovo.authenticatorplus.c.DropboxSync;
import com.fenvovo.authenticatorplus.d.NextPageEvent;
import com.fenvovo.authenticatorplus.d.ToggleEvent;
import com.fenvovo.authenticatorplus.sync.SyncHelper;
import com.fenvovo.authenticatorplus.ui.PermissionUtils;
import com.fenvovo.authenticatorplus.ui.UiHelper;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.AbstractWizardModel;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.ModelCallbacks;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.Page;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.SingleTextPage;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.SyncChoicePage;
import com.fenvovo.authenticatorplus.wizardpager.wizard.ui.PageFragmentCallbacks;
import com.fenvovo.authenticatorplus.wizardpager.wizard.ui.ReviewFragment;
import com.fenvovo.authenticatorplus.wizardpager.wizard.ui.SingleTextFieldFragment;
import com.fenvovo.authenticatorplus.wizardpager.wizard.ui.StepPagerStrip;
import com.fenvovo.authenticatorplus.wizardpager.wizard.ui.SyncChoiceFragment;

import java.util.List;
import java.util.UUID;

/**
 * Implements the loader, permission, model and page-fragment callbacks itself, so the activity is
 * both host and listener for every part of the wizard.
 */
public class WelcomeWizardActvity extends BaseActivity implements
        LoaderManager.LoaderCallbacks, android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback, ModelCallbacks, ReviewFragment.WizardHost,
        PageFragmentCallbacks {
    private WizardPagerAdapter pagerAdapter;
    /**
     * When true, Next jumps straight to the last pager position; every page selection that is not
     * suppressed resets it to false.
     */
    private boolean skipToReview;
    private AbstractWizardModel wizardModel = new WelcomeWizardModel(this);
    /**
     * Makes the next onPageSelected return right after moving the step strip, skipping the
     * navigation update and the reset of skipToReview; it clears itself on that one event.
     */
    private boolean suppressPageEvents;
    private StepPagerStrip stepStrip;
    /**
     * Current page list from the model; the pager has one more position than it, the review page
     * at index pages.size().
     */
    private List<Page> pages;
    private Button nextButton;
    private Button prevButton;
    private LinearLayout bottomBar;
    private ViewPager pager;
    /**
     * Master password kept when Next leaves a password page; with pin it is handed to
     * CredentialsLoader and written to the saved state.
     */
    private String password;
    /**
     * PIN confirmed by the user, or on a non-rooted device replaced by a random UUID in
     * onCreateLoader.
     */
    private String pin;
    private ProgressDialog progressDialog;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.wizardpager.WelcomeWizardActvity");
        super.onCreate(savedInstanceState);
        //on startup, check if the app was installed via Aptoide
        final String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
        // Installs reported with that installer package go to UpgradeActivity instead of the
        // wizard.
        if (!TextUtils.isEmpty(installerPackageName) && installerPackageName.equals("cm.aptoide.pt")) {
            AppUtils.launchActivity(this, UpgradeActivity.class);
            finish();
        } else {
            setupWizard(savedInstanceState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, since the Finish path asks for one permission; a grant
        // clicks Next again, which, still on the review page, now starts the encryption loader.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            nextButton.performClick();
        } else {
            Snackbar.make(
                    nextButton,
                    R.string.setup_permission_required_hint, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    public void setupWizard(Bundle savedInstanceState) {
        // Restores the model's answers and the kept credentials; getString falls back to the
        // current field value when a key was not saved because it was empty.
        if (savedInstanceState != null) {
            wizardModel.restoreState(savedInstanceState.getBundle("model"));
            password = savedInstanceState.getString("mPassword", password);
            pin = savedInstanceState.getString("mPin", pin);
        }
        wizardModel.addCallbacks(this);
        pagerAdapter = new WizardPagerAdapter(getFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);

        pager.setAdapter(pagerAdapter);

        stepStrip = (StepPagerStrip) findViewById(R.id.strip);
        stepStrip.setOnPageSelectedListener(new StepPagerStrip.PageSelectListener() {
            @Override
            public void onPageStripSelected(int position) {
                // Clamps a tap on the strip to the last reachable position, since the strip counts
                // pages.size() + 1 steps but the pager stops at the first incomplete required
                // page.
                position = Math.min(pagerAdapter.getCount() - 1, position);
                if (pager.getCurrentItem() != position) {
                    pager.setCurrentItem(position);
                }
            }
        });

        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        nextButton = (Button) findViewById(R.id.next_button);
        prevButton = (Button) findViewById(R.id.prev_button);

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                stepStrip.setCurrentPage(position);
                if (suppressPageEvents) {
                    suppressPageEvents = false;
                    return;
                }
                skipToReview = false;
                updateNavigation();
                // In portrait, tells the text field fragments over their bus whether the newly
                // shown page is a SingleTextPage; the size check keeps the review position out.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (pages.size() > position) {
                        SingleTextFieldFragment.bus.post(pages.get(position) instanceof SingleTextPage);
                    }
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Timber.d("Current Page %s", pager.getCurrentItem());
                // Position pages.size() is the review page, where Next acts as Finish.
                if (pager.getCurrentItem() == pages.size()) {
                    if (PermissionUtils.hasStoragePermission()) {
                        ReviewFragment.bus.post("");
                        // Loader id 0 is the one onResume looks for; forceLoad makes it run even
                        // though it has no result yet.
                        getLoaderManager().initLoader(0, null, WelcomeWizardActvity.this).forceLoad();
                    } else {
                        PermissionUtils.requestPermission(WelcomeWizardActvity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                } else {
                    if (skipToReview) {
                        pager.setCurrentItem(pagerAdapter.getCount() - 1);
                    } else {
                        // The four flags test the current page key by substring, case-sensitively:
                        // "Setup Master password" does not contain "Master Password", so only the
                        // old-user password page sets passwordPage.
                        boolean oldUser = pages.get(pager.getCurrentItem()).getKey().contains("Old User");
                        boolean passwordPage = pages.get(pager.getCurrentItem()).getKey().contains("Master Password");
                        boolean confirmPass = pages.get(pager.getCurrentItem()).getKey().contains("Confirm Master password");
                        boolean confirmPIN = pages.get(pager.getCurrentItem()).getKey().contains("Confirm PIN");
                        Timber.d("mPager.getCurrentItem() %s", pager.getCurrentItem());
                        if (oldUser && passwordPage) {
                            WelcomeWizardActvity.this.password = pages.get(pager.getCurrentItem()).getData().getString("_");
                        }
                        if (confirmPass || confirmPIN) {
                            Timber.d("Key %s \n currentitem %s \n confirmPass %s \n confirmPIN %s", pages.get(pager.getCurrentItem()).getKey(),
                                    pager.getCurrentItem(), confirmPass, confirmPIN);
                            // A confirm page is compared with the page just before it, so the
                            // model must keep each entry page directly ahead of its confirm page.
                            // Example: "1234" then "1243" shows the mismatch text and steps back
                            // one page without storing anything.
                            String pass1 = pages.get(pager.getCurrentItem() - 1).getData().getString("_");
                            String pass2 = pages.get(pager.getCurrentItem()).getData().getString("_");
                            if (!pass1.equals(pass2)) {
                                String msg = confirmPIN ? "PIN mismatch" : "Password missmatch";
                                SnackbarUtil.showText(WelcomeWizardActvity.this, msg);
                                pager.setCurrentItem(pager.getCurrentItem() - 1);
                                return;
                            }
                            if (confirmPass) {
                                WelcomeWizardActvity.this.password = pass1;
                            } else if (confirmPIN) {
                                pin = pass1;
                                // Records whether the PIN has exactly four characters: "1234"
                                // gives true, "123456" false.
                                Preferences.setFourDigitPin(getApplicationContext(), pin.length() == 4);
                            }
                        }
                        // ViewPager clamps the target to its count, so when the page limit ends at
                        // this position the pager stays put.
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                    }
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        // At position 0 refresh clicks Next; while the branch page is unanswered the page limit is
        // 0 and the pager count 1, so the pager stays on it.
        refresh();
        updateNavigation();
    }


    @Override
    protected void onPause() {
        super.onPause();
        EventBusHolder.unregisterBus(this);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.wizardpager.WelcomeWizardActvity");
        super.onResume();
        // The Otto subscribers moveNext and showOrHideProgress are registered only between
        // onResume and onPause.
        EventBusHolder.registerBus(this);
        final Loader loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            disableNavButtons();
        }
        // A progress dialog still showing from a ToggleEvent is dropped on return.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Finishes a Dropbox link started from the sync page; when the account is linked, Next is
        // clicked to move past that page.
        if (DropboxSync.INSTANCE.isAuthStarted()) {
            DropboxSync.INSTANCE.finishAuth();
            Timber.d("Dropbox.INSTANCE " + DropboxSync.INSTANCE.hashCode());
            if (DropboxSync.INSTANCE.isLinked()) {
                Preferences.setDbxLinked(getApplicationContext(), true);
                if (nextButton != null) {
                    nextButton.callOnClick();
                }
            } else {
                SnackbarUtil.showStringRes(this, R.string.sync_dropbox_link_error);
                // Without a linked account the Dropbox choice does not stand: the sync page is
                // open again, so Finish cannot ask for an import from Dropbox.
                for (Page page : pages) {
                    if (page instanceof SyncChoicePage && "DROPBOX".equals(page.getData().getString("_"))) {
                        page.getData().remove("_");
                        page.notifyChanged();
                    }
                }
            }
        }
        // Past the first page the wizard needs the password, and on a device flagged as rooted
        // also the PIN. Without them it restarts from StartupActivity.
        // The master password pages are left out: the password is taken when Next leaves them.
        if (pager.getCurrentItem() != 0 && !isPasswordPage(pager.getCurrentItem())) {
            if (TextUtils.isEmpty(password) || (Preferences.isRooted(getApplicationContext())
                    && TextUtils.isEmpty(pin))) {
                Timber.w("password or pin is empty, restart wizard");
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AppUtils.launchActivityWithIntent(this, StartupActivity.class, intent);
                finish();
            }
        }
    }

    @Override
    public void refresh() {
        Timber.d("mPager.getCurrentItem() %s", pager.getCurrentItem());
        pages = wizardModel.getPages();
        updatePageCount();
        stepStrip.setPageCount(pages.size() + 1);
        pagerAdapter.notifyDataSetChanged();
        updateNavigation();
        if (pager.getCurrentItem() == 0 || pages.get(pager.getCurrentItem()).getKey().contains("Backup & Sync")) {
            nextButton.callOnClick();
        }

    }

    /**
     * Position 0, the branch page, hides the bottom bar and strip. The review position shows
     * Finish; elsewhere Next is disabled and grey exactly at the page limit, the first incomplete
     * required page.
     */
    private void updateNavigation() {
        int i = pager.getCurrentItem();
        bottomBar.setVisibility((i == 0) ? LinearLayout.GONE : LinearLayout.VISIBLE);
        stepStrip.setVisibility((i == 0) ? LinearLayout.GONE : LinearLayout.VISIBLE);
        if (i == pages.size()) {
            nextButton.setText(R.string.finish);
            nextButton.setBackgroundResource(R.drawable.finish_background);
            nextButton.setTextAppearance(this, R.style.TextAppearanceFinish);
        } else {
            nextButton.setText(R.string.next);
            nextButton.setBackgroundResource(R.drawable.selectable_item_background);
            nextButton.setTextAppearance(this, R.style.TextAppearanceNext);
            nextButton.setEnabled((i != pagerAdapter.getPageLimit()));
            nextButton.setTextColor(getResources().getColor((i != pagerAdapter.getPageLimit()) ? R.color.colorPrimaryDark
                    : R.color.primary_text_disabled_material_light));
        }
        prevButton.setVisibility(i <= 0 ? Button.INVISIBLE : Button.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wizardModel.removeCallbacks(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("model", wizardModel.saveState());
        if (AppUtils.isNotEmpty(password)) {
            outState.putString("mPassword", password);
        }
        if (AppUtils.isNotEmpty(pin)) {
            outState.putString("mPin", pin);
        }
    }

    @Override
    public AbstractWizardModel getModel() {
        return wizardModel;
    }

    @com.squareup.otto.Subscribe
    public void moveNext(NextPageEvent f) {
        nextButton.callOnClick();
    }

    @com.squareup.otto.Subscribe
    public void showOrHideProgress(ToggleEvent toggleEvent) {
        if (toggleEvent.enabled) {
            progressDialog = UiHelper.createProgressDialog(this, R.string.please_wait);
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPageChanged(Page page) {
        // Only a change to a required page can move the limit; the adapter and buttons are
        // refreshed only when it did.
        if (page.isRequired() && updatePageCount()) {
            pagerAdapter.notifyDataSetChanged();
            updateNavigation();
        }
    }

    @Override
    public Page createPage(String name) {
        return wizardModel.findPage(name);
    }

    // Limits the pager to the first required page that is not completed yet
    private boolean updatePageCount() {
        // With nothing incomplete the limit is pages.size() + 1. Example: four pages with index 2
        // required and empty give limit 2 and pager count 3; once all are done, limit 5 and count
        // min(6, 5) = 5. Returns true only when the limit changed.
        int newWizardPageCount = pages.size() + 1;
        for (int i = 0; i < pages.size(); i++) {
            Page page = pages.get(i);
            if (page.isRequired() && !page.isCompleted()) {
                newWizardPageCount = i;
                break;
            }
        }
        if (pagerAdapter.getPageLimit() != newWizardPageCount) {
            pagerAdapter.setPageLimit(newWizardPageCount);
            return true;
        }
        return false;
    }

    /**
     * The master password pages are where the password is typed; it is kept only when Next leaves
     * them, so there it is still empty by design.
     */
    private boolean isPasswordPage(int position) {
        // Lowercasing makes "Setup Master password", "Confirm Master password" and "Master
        // Password" all match; the review position never does.
        return position < pages.size()
                && pages.get(position).getKey().toLowerCase().contains("master password");
    }

    private void disableNavButtons() {
        nextButton.setEnabled(false);
        prevButton.setEnabled(false);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // On a non-rooted device the wizard asks for no PIN, so a random UUID string is generated
        // and saved as the PIN; rooted devices use the one the user confirmed.
        if (!RootDetector.isDeviceRooted()) {
            pin = UUID.randomUUID().toString();
            Preferences.setGeneratedPin(getApplicationContext(), pin);
        }
        // Blocks navigation while encryption runs. onResume also disables the buttons when it
        // finds a loader under id 0.
        disableNavButtons();
        return new CredentialsLoader(this, pin, password);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Timber.d("data %s", data);
        // A non-empty string from encryptAndStore means success; anything else restarts setup.
        if (AppUtils.isNotEmpty((String) data)) {
            Preferences.setFirstRun(getApplicationContext(), false);
            Preferences.setDbCreated(getApplicationContext(), true);
            Preferences.setRooted(getApplicationContext(), RootDetector.isDeviceRooted());
            boolean needToImport = false;
            // Import is requested only when a completed sync page chose DROPBOX or GDRIVE and
            // SyncHelper reports sync enabled.
            for (Page page : pages) {
                if (page instanceof SyncChoicePage) {
                    SyncChoicePage syncChoicePage = (SyncChoicePage) page;
                    if (syncChoicePage.isCompleted()) {
                        String syncType = page.getData().getString("_");
                        if (syncType.equals("DROPBOX") ||
                                syncType.equals("GDRIVE")) {
                            needToImport = true;
                        }
                    }
                }
            }

            Intent intent = new Intent();
            if (SyncHelper.isSyncEnabled() && needToImport) {
                intent.putExtra("NEED_TO_IMPORT", true);
            }
            finish();
            //restart startup
            AppUtils.launchActivityWithIntent(this, StartupActivity.class, intent);
        } else {
            Timber.w("password or pin is empty, restart wizard");
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AppUtils.launchActivityWithIntent(this, StartupActivity.class, intent);
            finish();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Shows pages in model order and a ReviewFragment at every position from pages.size() on.
     */
    public class WizardPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Index of the first incomplete required page, or pages.size() + 1 when there is none;
         * getCount adds one and caps at pages.size() + 1.
         */
        private int pageLimit;
        private Fragment primaryFragment;

        public WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position >= pages.size()) {
                return new ReviewFragment();
            } else {
                return pages.get(position).createFragment();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // -1: position unchanged, -2: position none
            return (object == primaryFragment) ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Remembers the shown fragment so that getItemPosition can tell it apart from the others.
            primaryFragment = (Fragment) object;
        }

        @Override
        public int getCount() {
            // Add 1 because we are showing last page additionally
            return pages == null ? 0 : Math.min(pageLimit + 1, pages.size() + 1);
        }

        public void setPageLimit(int limit) {
            // A negative limit means no limit.
            pageLimit = (limit < 0) ? Integer.MAX_VALUE : limit;
        }

        public int getPageLimit() {
            return pageLimit;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result unchanged to SyncChoiceFragment's bus.
        SyncChoiceFragment.bus.post(new SyncChoiceFragment.ActivityResult(requestCode, resultCode, data));
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.wizardpager.WelcomeWizardActvity");
        super.onStart();

    }

    /**
     * Static, so the loader holds no reference to the activity across recreation; it receives the
     * pin and password at creation, so later changes to the activity's fields do not reach it.
     */
    public static class CredentialsLoader extends AsyncTaskLoader {
        private String pin;
        private String password;

        @Override
        public Object loadInBackground() {
            return loadData();
        }

        public CredentialsLoader(Context context, String pin, String sPassword) {
            super(context);
            this.password = sPassword;
            this.pin = pin;
        }

        public String loadData() {
            // Returns the string from encryptAndStore, which onLoadFinished treats as success only
            // when non-empty.
            return EncryptionHelper.encryptAndStore(getContext(), password, pin);
        }

    }
}
