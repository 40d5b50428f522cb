/*
 * Preference-screen counterpart to BaseActivity's launch routing. Both start methods first offer
 * the intent to the interceptor from AccountStore, and call the framework only when no interceptor
 * is registered or it returns false.
 */
package com.fenvovo.authenticatorplus.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.preference.PreferenceActivity;

@SuppressLint("Registered")
public class PreferenceBaseActivity extends PreferenceActivity {

    @Override
    public void startActivity(Intent intent) {
        IntentInterceptor interceptor = AccountStore.getIntentInterceptor();
        if (interceptor != null && interceptor.handleIntent(this, intent)) {
            return;
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        IntentInterceptor interceptor = AccountStore.getIntentInterceptor();
        if (interceptor != null && interceptor.handleIntent(this, intent)) {
            return;
        }
        super.startActivityForResult(intent, requestCode);
    }
}
