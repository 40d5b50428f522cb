/*
 * Hands a stored result back to whoever started this activity. The static a builds an explicit
 * Intent to this class with the result under one extra key. onCreate reads that result back,
 * passes its two parts to setResult and finishes at once. Firebase app-start trace times are
 * reported around the lifecycle calls.
 */
package org.solsalin.api.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

public final class FinishWithResultActivity extends Activity {
   private static final String KEY_ACTIVITY_RESULT = "ActivityResult";

   /**
    * setClass makes the Intent explicit, so it can only start this activity.
    */
   public static Intent a(Context context, a_2 result) {
      return new Intent()
            .setClass(context, FinishWithResultActivity.class)
            .putExtra(KEY_ACTIVITY_RESULT, result);
   }

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("org.solsalin.api.internal.FinishWithResultActivity");
        super.onCreate(savedInstanceState);
      Intent activityStartIntent = getIntent();

      a_2 result =
            (a_2) activityStartIntent
                  .getParcelableExtra(KEY_ACTIVITY_RESULT);

      // If the extra is absent, no result is set, and the caller receives the platform default of
      // RESULT_CANCELED with no data.
      if (result != null) {
         setResult(result.a(), result.b());
      }

      // Calling finish inside onCreate makes Android skip onStart and onResume, so their trace
      // calls do not run on this path.
      finish();
   }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("org.solsalin.api.internal.FinishWithResultActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("org.solsalin.api.internal.FinishWithResultActivity");
        super.onStart();
    }
}
