/*
 * Base for the app's activities. On creation it inflates the subclass layout, runs a shared hook,
 * and wires an optional toolbar as the action bar with an up arrow. On each start it logs a screen
 * view. Every activity launch first goes through an interceptor that may take it over. Subclasses
 * supply the layout through getLayoutResId, and ThemedActivity reads getThemeOverride.
 */
package com.fenvovo.authenticatorplus.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.fenvovo.authenticatorplus.ActivityHooks;
import com.fenvovo.authenticatorplus.AnalyticsTracker;
import com.fenvovo.authenticatorplus.R;

@SuppressLint("Registered")
public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, or findViewById finds nothing.
        setContentView(getLayoutResId());

        ActivityHooks.hookActivity(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Layouts without a view with id toolbar keep the default action bar, and getToolbar then
        // returns null.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.logScreenView(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void startActivity(Intent intent) {
        // When an interceptor is registered and returns true, the launch is dropped here;
        // otherwise it proceeds normally.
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

    protected abstract int getLayoutResId();

    /**
     * -1 means no override, so ThemedActivity picks the theme from preferences.
     */
    protected int getThemeOverride() {
        return -1;
    }


}
