/*
 * Hosts the app's sync adapter. onCreate builds one AuthSyncAdapter under a static lock, and every
 * instance of the service shares it. onBind returns that adapter's binder to the sync framework.
 */
package com.fenvovo.authenticatorplus.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
  private static final Object syncLock = new Object();
  private static AuthSyncAdapter syncAdapter = null;


  @Override
  public void onCreate() {
    super.onCreate();
    synchronized (syncLock) {
      if (syncAdapter == null) {
        syncAdapter = new AuthSyncAdapter(getApplicationContext(), true);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }


  @Override
  public IBinder onBind(Intent intent) {
    return syncAdapter.getSyncAdapterBinder();
  }
}
