/*
 * Screen that StartupActivity opens for installs from one installer package, offering two store
 * pages and a feedback screen. ButterKnife wires the buttons to onGooglePlay, onAmazon and
 * contactUs; each store choice logs an event and then closes the screen.
 */
package com.fenvovo.authenticatorplus;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.fenvovo.authenticatorplus.activity.BaseActivity;
import com.fenvovo.authenticatorplus.sync.SyncHelper;

public class UpgradeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.UpgradeActivity");
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        // Called on every creation, before any button can be pressed.
        SyncHelper.ensureAccount(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_upgrade;
    }

    @OnClick(R.id.upgrade_buy_play)
    public void onGooglePlay() {
        // Both store buttons log the same event name and differ only in the store label; the
        // per-install UUID is created on first use.
        AnalyticsTracker.logEventDetailed("PIRATED_UPGRADE_GOOGLE", "Google", Preferences.getOrCreateUuid(this));
        StoreLinks.openStorePage(this, -1, "com.fenvovo.authenticatorplus",
                StoreLinks.Store.GOOGLE);
        // Finishes after opening the store page, whereas contactUs leaves this screen open beneath
        // feedback.
        finish();
    }

    @OnClick(R.id.upgrade_buy_amazon)
    public void onAmazon() {
        AnalyticsTracker.logEventDetailed("PIRATED_UPGRADE_GOOGLE", "Amazon", Preferences.getOrCreateUuid(this));
        StoreLinks.openStorePage(this, -1, "com.fenvovo.authenticatorplus",
                StoreLinks.Store.AMAZON);
        finish();
    }

    @OnClick(R.id.upgrade_contact)
    public void contactUs() {
        Intent feedbackIntent = new Intent();
        feedbackIntent.setClass(this, FeedbackActivity.class);
        // Tells FeedbackActivity that the app is not licensed.
        feedbackIntent.putExtra(FeedbackActivity.licensedAppExtra, false);
        startActivity(feedbackIntent);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.UpgradeActivity");

        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.UpgradeActivity");

        super.onStart();
    }
}
