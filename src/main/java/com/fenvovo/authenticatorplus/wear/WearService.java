/*
 * Bound service that gives its clients an IWearService binder. onCreate builds one stub over the
 * application context, and onBind hands that same stub to every client.
 */
package com.fenvovo.authenticatorplus.wear;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class WearService extends Service {
    private StubWearService binder;

    @Override
    public void onCreate() {
        super.onCreate();
        if (this.binder == null) {
            this.binder = new StubWearService(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This relies on onCreate having set the binder before any bind request, which the service
        // lifecycle provides.
        return this.binder.asBinder();
    }

    private static class StubWearService extends IWearService.WearServiceStub {
        Context context;

        private StubWearService(Context context) {
            this.context = context;
        }

        @Override
        public Bundle[] getAccounts() {
            return null;
        }
    }
}
