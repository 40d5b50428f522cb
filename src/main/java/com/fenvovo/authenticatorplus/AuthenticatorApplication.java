package com.fenvovo.authenticatorplus;

import android.app.Application;
import android.content.Context;

import timber.log.Timber;

/**
 * The phone app's Application: holds the application context for the static helpers and sets up
 * the process before the first screen.
 */
public class AuthenticatorApplication extends Application {

    private static Context appContext;

    /** Set when categories changed since the main screen last showed them; the main screen clears it. */
    public static boolean categoriesChanged;

    /** Set by a sync the user asked for (download and merge); the sync adapter clears it. */
    public static boolean forceSync;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // First, before anything touches AccountDb or Preferences.
        appContext = getApplicationContext();
        registerActivityLifecycleCallbacks(LockManager.INSTANCE.createLifecycleCallbacks());
        Timber.plant(new Timber.DebugTree());
        AnalyticsTracker.sendAppLaunchAnalytics(this);
        AppUtils.loadSqlCipherLibs();
    }
}
