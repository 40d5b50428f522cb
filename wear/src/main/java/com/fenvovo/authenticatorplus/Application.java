/*
 * Runs at process start: initializes the WearSettings singleton with the application context and
 * plants a Timber debug tree for logging.
 */
package com.fenvovo.authenticatorplus;

import timber.log.Timber;
import com.fenvovo.authenticatorplus.importer.WearSettings;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WearSettings.INSTANCE.init(getApplicationContext());

        Timber.plant(new Timber.DebugTree());
    }
}
