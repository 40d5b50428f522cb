package com.fenvovo.authenticatorplus;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.fenvovo.authenticatorplus.sync.SyncHelper;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Integrated Analytics
 */
public class AnalyticsTracker {

    /**
     * Assigned only in sendAppLaunchAnalytics. Until that runs it is false, so the gated log
     * methods send.
     */
    private static boolean optedOut = false;

    public static void sendAppLaunchAnalytics(Context context) {
        // The preference defaults to true, so a user who never touched the setting is opted in.
        optedOut = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_privacy_key", true);
        g.a.a_2.b("Analytics enabled %s", !optedOut);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Set on every launch, so turning the preference off also stops Firebase collection.
        firebaseAnalytics.setAnalyticsCollectionEnabled(!optedOut);

        if (!optedOut) {

            Bundle bundle = new Bundle();

            String rootedString = Preferences.isRooted(context) ? "Yes" : "No";
            bundle.putString("Rooted", rootedString);
            firebaseAnalytics.setUserProperty("rooted", rootedString);

            // A PIN lock counts only on a non-rooted device with a non-empty stored pref. The same
            // rule is used for hasPinCode and in logSettingChanged.
            bundle.putString("Pin Lock", (!Preferences.isRooted(context) && !TextUtils.isEmpty(Preferences.getMyPref(context))) ? "Enabled" : "Disabled");
            bundle.putString("Hardware Key", Preferences.isUseAndroidKeystore(context) ? "Enabled" : "Disabled");

            bundle.putString("Theme", Preferences.isDarkTheme() ? "Dark" : "Light");

            String syncType = "No sync";
            // Only 1 and 2 map to a provider; any other status is reported as "No sync".
            switch (SyncHelper.getSyncStatus()) {
                case 1:
                    syncType = "Dropbox";
                    break;
                case 2:
                    syncType = "Google Drive";
                    break;
                default:
                    syncType = "No sync";
            }
            bundle.putString("Sync Provider", syncType);
            firebaseAnalytics.setUserProperty("sync_type", syncType);

            boolean hasPinCode = !Preferences.isRooted(context) && !TextUtils.isEmpty(Preferences.getMyPref(context));

            // Fingerprint is reported only when a PIN lock is in effect.
            String lockType = hasPinCode ? (Preferences.isFingerprintEnabled() ? "Fingerprint" : "PIN Lock") : "No Lock";
            firebaseAnalytics.setUserProperty("lock_type", lockType);


            String androidWear = AppUtils.isNotEmpty(Preferences.getWearLastSync()) ? "In use" : "Not used";
            firebaseAnalytics.setUserProperty("using_watch", AppUtils.isNotEmpty(Preferences.getWearLastSync()) ? "Yes" : "No");
            bundle.putString("Android Wear", androidWear);
            String fingerprint = Preferences.isFingerprintEnabled() ? "In use" : "Not used";
            bundle.putString("Fingerprint", fingerprint);

            // Facebook analytics
            com.facebook.a.f_2 logger = com.facebook.a.f_2.a(context);
            logger.a("App Launch", bundle);

            com.b.a.a.m v2Event = new com.b.a.a.m("App Launch");
            // Copies every bundle entry as a string, so this event carries the same fields as the
            // bundle above.
            for (String key : bundle.keySet()) {
                v2Event.a(key, String.valueOf(bundle.get(key)));
            }
            // getVersionCodeName can return null here.
            v2Event.a("Android SDK", AppUtils.getVersionCodeName());
            v2Event.a("Android API Level", String.valueOf(Build.VERSION.SDK_INT));
            v2Event.a("Android Release", Build.VERSION.RELEASE);
            com.b.a.a.b_2.c().a(v2Event);
        }
    }

    /**
     * An unknown setting name leaves name and value empty. The event is still sent, keyed by the
     * setting name itself.
     */
    public static void logSettingChanged(String settingName) {

        String value = "";
        String name = "";

        switch (settingName) {
            case "PIN_LOCK":
                boolean hasPinCode = !Preferences.isRooted(AuthenticatorApplication.getAppContext()) && !TextUtils.isEmpty(Preferences.getMyPref(AuthenticatorApplication.getAppContext()));
                value = hasPinCode ? "Enabled" : "Disabled";
                name = "PIN Lock";
                break;
            case "HARDWARE_ENCRYPTION_KEYS":
                value = Preferences.isUseAndroidKeystore(AuthenticatorApplication.getAppContext()) ? "Enabled" : "Disabled";
                name = "HARDWARE_ENCRYPTION_KEYS";
                break;

        }
        logEventDetailed(settingName, name, value);
    }

    public static void logEvent2(String eventName, String eventValue) {
        logEventDetailed(eventName, null, eventValue);
    }

    /**
     * Does nothing when opted out. The attribute key is contentType when it is non-empty,
     * otherwise eventName.
     */
    public static void logEventDetailed(String eventName, String contentType, String contentValue) {
        if (!optedOut) {
            // log analytics
            com.b.a.a.m trackedEvent = new com.b.a.a.m(eventName);
            trackedEvent.a(AppUtils.isNotEmpty(contentType) ? contentType : eventName, contentValue);
            com.b.a.a.b_2.c().a(trackedEvent);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentValue);
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AuthenticatorApplication.getAppContext());
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    public static void logRateApp(Activity activity, String referrer) {

        if (!optedOut) {
            com.facebook.a.f_2.a(activity).a("fb_mobile_rate");

            com.b.a.a.b_2.c().a(new com.b.a.a.v().b(referrer).a("app_rating"));
        }
    }

    public static void logActivityShown(Context context, String ActivityName) {

        if (!optedOut) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ActivityShown");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ActivityName);
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

	/*
     * Add Auto view logging for activity transitions
     */

    public static void logScreenView(Activity activity) {
        // This method and the ones below send their events without checking optedOut.
        com.b.a.a.b_2.c().a(new com.b.a.a.l().b(activity.getLocalClassName()).c("Auto Screen Logging").a(activity.getLocalClassName()));
    }

    static void logAppStartCount(int AppStartCount) {

        com.b.a.a.b_2.c().a(new com.b.a.a.m("App Start with Count").a("Count", AppStartCount));
    }

    public static void logSafetyNetResult(boolean verifyCertificateFlag, boolean verifyCertificateServerFlag, Boolean matches, boolean verify) {
        com.b.a.a.m event = new com.b.a.a.m("SafetyNetVerification");
        event.a("Certificate tampered(server)", verifyCertificateServerFlag ? "Yes" : "No");
        event.a("Certificate tampered(local)", verifyCertificateFlag ? "Yes" : "No");
        if (matches != null) {
            event.a("Certified Device", matches.toString());
        } else {
            event.a("Certified Device", "empty");
        }
        // verify true means not tampered. The package name is attached only when it is false.
        event.a("Package tampered", verify ? "No" : "Yes");
        if (!verify) {
            event.a("Package name", AuthenticatorApplication.getAppContext().getPackageName());
        }
        com.b.a.a.b_2.c().a(event);
    }

    static void logDonation() {
        com.b.a.a.b_2.c().a(new com.b.a.a.a_2().a(Currency.getInstance("USD")).a(BigDecimal.valueOf(3.0)).b("Donation").a("donation"));
    }

    static void logInviteFriends(Activity activity, String contentValue) {

        // Only this call checks optedOut; the two sends below always go out.
        logEventDetailed("Invite Friends", contentValue, "");
        com.b.a.a.b_2.c().a(new com.b.a.a.q().a(contentValue));

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentValue);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentValue);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    public static void logGoogleNowUsage(String googleNowStatus, boolean usedFromGoogleNow) {
        com.b.a.a.b_2.c().a(new com.b.a.a.y().a("GoogleNow", String.valueOf(usedFromGoogleNow)).a(googleNowStatus));
    }

    public static void logShortcutLaunch() {
        com.b.a.a.b_2.c().a(new com.b.a.a.m("App Shortcut Launch"));
    }
}
