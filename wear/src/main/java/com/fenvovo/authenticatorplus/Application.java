package com.fenvovo.authenticatorplus;

import timber.log.Timber;
import com.fenvovo.authenticatorplus.importer.FreeOtpImporter;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process start, before any activity or service of the app is created.
        FreeOtpImporter.INSTANCE.isFreeOtpInstalled(getApplicationContext());

        Timber.plant(new Timber.DebugTree());
    }
}
