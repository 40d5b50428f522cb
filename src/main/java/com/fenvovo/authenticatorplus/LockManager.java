/*
 * Decides, from activity lifecycle callbacks, when the app must send the user back through
 * StartupActivity to unlock. ActivityTracker counts started activities; when the count falls to
 * zero the close time is stored, and isLockRequired later compares the elapsed time with the PIN
 * timeout. When a lock is due, startLockScreen clears the static EncryptionHelper password and
 * plain text, relaunches StartupActivity and finishes the current activity. The static
 * ignoreStartActivity flag and mSkip carry state between these calls so a relaunched
 * StartupActivity and activities after a lock are not locked again.
 */
package com.fenvovo.authenticatorplus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.dropbox.core.android.AuthActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import com.fenvovo.authenticatorplus.wizardpager.WelcomeWizardActvity;
import timber.log.Timber;

public enum LockManager {
    INSTANCE;
    /**
     * Set when a lock relaunches StartupActivity from itself; the next decision that would lock is
     * skipped once and clears the flag.
     */
    public static boolean ignoreStartActivity = false;
    /**
     * Started but not yet stopped activities; zero means no activity of the app is visible.
     */
    private volatile int mActivityCount = 0;
    /**
     * Set when the lock screen is launched and cleared when the last activity stops; while set and
     * the database is open, lockIfRequired returns early.
     */
    private volatile boolean mSkip = false;

    public void setLockTimeout(long millis) {
        Preferences.setPinTimeout(millis);
    }

    public long getLockTimeout() {
        // Falls back to 300000 ms, five minutes, when no timeout is stored.
        return Preferences.getPinTimeout(300000L);
    }

    public boolean isLockRequired() {

        if (Preferences.isGeneratedPinEmpty()) {
            long currentTime = System.currentTimeMillis();
            // Example: last closed at 1,000,000 ms and now 1,400,000 ms gives 400,000 ms, which
            // exceeds the default 300,000 ms, so a lock is required.
            long timeSinceLastActivity = currentTime - Preferences.getLastCloseTime(currentTime);
            long lockTimeout = getLockTimeout();
            Timber.d("Difference btw current and last close = %s : timeout = %s", timeSinceLastActivity, lockTimeout);
            return timeSinceLastActivity > lockTimeout;
        } else {
            Timber.d("Not using pinlock");
        }
        return false;

    }

    public void clearLastClosed() {
            Preferences.setLastCloseTime(AuthenticatorApplication.getAppContext(), -1L);
    }

    public ActivityTracker createLifecycleCallbacks() {
        return new ActivityTracker();
    }

    private void lockIfRequired(Activity activity) {
        boolean noPin = !Preferences.isGeneratedPinEmpty();
        boolean notFirstActivity = mActivityCount != 0;
        boolean dbOpened = EncryptionHelper.hasCredentials() && AccountStore.getCached() != null;
        // No lock for a StartupActivity when noPin is true, or when the database is open and
        // either another activity is already started or a lock screen was just launched.
        if ((activity instanceof StartupActivity && noPin) || (dbOpened && (notFirstActivity || mSkip))) {
            Timber.d("lockIfRequired ==> false, \n\tdbCached = %s\n\tnoPin = %s, \n\tnotFirst = %s, \n\tmSkip = %s", dbOpened, noPin, notFirstActivity, mSkip);
            return;
        }
        boolean ignoreActivity = isIgnoredActivity(activity);
        boolean lockRequired = isLockRequired();
        // Ignored activities never lock; otherwise a closed database, libraries not yet loaded or
        // an expired timeout each force a lock.
        boolean lock = !ignoreActivity && (!dbOpened || !AppUtils.libsLoaded || lockRequired);

        Timber.d("lockIfRequired ==> %s\n\tActivity - %s\n\tignoreActivity - %s\n\tmActivityCount = %s\n\tUtilities.libLoaded = %s\n\tdbCached - %s\n\tisLockRequired() = %s",
                lock, activity.getLocalClassName(), ignoreActivity, mActivityCount, AppUtils.libsLoaded, dbOpened, lockRequired);
        if (lock) {
            // The StartupActivity launched by the previous lock passes through here once without
            // relaunching itself again.
            if (ignoreStartActivity) {
                Timber.d("ignoreStartActivity = true, ignore lock its StartupActivity, for once");
                ignoreStartActivity = false;
            } else {
                if (activity instanceof StartupActivity) {
                    ignoreStartActivity = true;
                    Timber.d("Restarting StartupActivity ignore next lock");
                }
                mSkip = true;
                startLockScreen(activity);
            }
        }
    }

    class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        private ActivityTracker() {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Timber.d("onActivityStarted");
            if (!(activity instanceof StartupActivity)) {
                lockIfRequired(activity);
            } else {
                Timber.d("ignoreStartActivity onActivityStarted for StartupActivity");
            }

            if (mActivityCount == 0) {
                FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.APP_OPEN, null);
            }
            // Incremented after lockIfRequired, so the first started activity still sees a count
            // of 0 and notFirstActivity is false.
            mActivityCount++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mActivityCount--;
            Timber.d("onActivityStopped: Activity - %s, mActivityCount = %s", activity.getLocalClassName(), mActivityCount);
            // When the last activity stops, the close time read by isLockRequired is saved;
            // PinLock stopping is excluded, so leaving the lock screen records no close time.
            if (mActivityCount == 0 && !(activity instanceof PinLock)) {
                Timber.d("NO more activities store current timestamp");
                mSkip = false;
                Preferences.setLastCloseTime(activity, System.currentTimeMillis());
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Timber.d("onActivityStarted");
            // Creation is checked too, which covers StartupActivity, since onActivityStarted skips
            // it.
            lockIfRequired(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    private void startLockScreen(Activity activity) {
        // load_from_cache is true only when no lock is due by timeout, no credentials are held and
        // the device is not detected as rooted.
        boolean validSetup = !LockManager.INSTANCE.isLockRequired() && !EncryptionHelper.hasCredentials() && !RootDetector.isDeviceRooted();
        Intent startupIntent = new Intent(activity, StartupActivity.class);
        startupIntent.putExtra("load_from_cache", validSetup);

        // Carries the incoming data URI over to the restarted StartupActivity.
        // The action and the extras go along, so search, push and import requests are not lost.
        if (activity instanceof StartupActivity) {
            startupIntent.setData(activity.getIntent().getData()).setAction(activity.getIntent().getAction()).putExtras(activity.getIntent())
                    .putExtra("load_from_cache", validSetup);
        }
        // Cleared before the restart, so no password or decrypted text stays in these static
        // fields.
        EncryptionHelper.plainText = null;
        EncryptionHelper.password = null;
        activity.startActivity(startupIntent);
        activity.finish();
    }

    /**
     * The PIN screen, the setup wizard, the Dropbox auth flow, the Upgrade screen and its unlicensed
     * contact form hold no account data and are never locked.
     */
    private boolean isIgnoredActivity(Activity activity) {
        // A FeedbackActivity is ignored only when its licensed extra is false; a missing extra
        // defaults to true, so it is then checked like any other activity.
        return (activity instanceof PinLock)
                || (activity instanceof WelcomeWizardActvity)
                || (activity instanceof AuthActivity)
                || (activity instanceof UpgradeActivity)
                || (activity instanceof FeedbackActivity
                        && !activity.getIntent().getBooleanExtra(FeedbackActivity.licensedAppExtra, true));
    }
}
