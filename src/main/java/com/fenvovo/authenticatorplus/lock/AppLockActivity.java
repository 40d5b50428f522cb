/*
 * Shows the app-lock layout and reports its create, start and resume times to Firebase Performance
 * app-start tracing. Each report is made before the matching super call. On every start, and when
 * a result comes back for request code 11210, it looks up the lock code from a store key and a
 * code key and tests whether that code is empty.
 */
package com.fenvovo.authenticatorplus.lock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.fenvovo.authenticatorplus.R;
import com.fenvovo.authenticatorplus.AppPrefKeys;
import com.fenvovo.authenticatorplus.StringUtils;

public class AppLockActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The timestamp is taken before super.onCreate and setContentView, so their work falls
        // inside the traced startup period.
        AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.lock.AppLockActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applock);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.lock.AppLockActivity");
        super.onStart();
        // This runs on each onStart, including a return from the background, so the lock code is
        // read again every time the activity becomes visible.
        String lockPassword = LockCodeResolver.resolve(this, AppPrefKeys.lockStoreKey(), AppPrefKeys.lockCodeKey());
        if (StringUtils.isEmpty(lockPassword)) {
            // the result of the lock check is not acted on
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request 11210 repeat the lock-code lookup; results for any other
        // request code go only to super.
        if (requestCode == 11210) {
            String lockPassword = LockCodeResolver.resolve(this, AppPrefKeys.lockStoreKey(), AppPrefKeys.lockCodeKey());
            if (StringUtils.isEmpty(lockPassword)) {
                // the result of the lock check is not acted on
            }
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.lock.AppLockActivity");
        super.onResume();
    }
}
