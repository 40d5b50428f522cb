/*
 * Reports app usage to three analytics libraries: Firebase Analytics, Facebook app events and
 * Crashlytics Answers. sendAppLaunchAnalytics reads the privacy preference into the shared
 * optedOut flag and tells Firebase whether to collect. When allowed, it builds one bundle
 * describing the device and settings, sends it as a launch event and copies parts of it into user
 * properties. Every other log method checks optedOut, either directly or through logEventDetailed,
 * before it sends anything. Because the flag starts false, sendAppLaunchAnalytics must run first
 * for the user's preference to take effect.
 */
package com.fenvovo.authenticatorplus;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.InviteEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.fenvovo.authenticatorplus.sync.SyncHelper;

import java.math.BigDecimal;
import java.util.Currency;

import timber.log.Timber;

/**
 * Integrated Analytics
 */
public class AnalyticsTracker {

    /**
     * Assigned only in sendAppLaunchAnalytics. Until that runs it is false, so the gated log
     * methods send. The invite events that other classes send read it too.
     */
    static boolean optedOut = false;

    public static void sendAppLaunchAnalytics(Context context) {
        // The preference holds consent and defaults to true, so a missing value means analytics
        // are on; optedOut is its inverse.
        optedOut = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_privacy_key", true);
        Timber.d("Analytics enabled %s", !optedOut);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // This runs on every launch whether or not the user opted out, so Firebase's own
        // collection follows the preference both ways.
        firebaseAnalytics.setAnalyticsCollectionEnabled(!optedOut);

        if (!optedOut) {

            Bundle bundle = new Bundle();

            // The rooted answer goes into the bundle and also into a Firebase user property, with
            // the same Yes/No text.
            String rootedString = Preferences.isRooted(context) ? "Yes" : "No";
            bundle.putString("Rooted", rootedString);
            firebaseAnalytics.setUserProperty("rooted", rootedString);

            // A PIN lock is reported only on a non-rooted device with a generated PIN. The same
            // rule is used for hasGeneratedPin and in logSettingChanged.
            bundle.putString("Pin Lock", (!Preferences.isRooted(context) && !TextUtils.isEmpty(Preferences.getGeneratedPin(context))) ? "Enabled" : "Disabled");
            bundle.putString("Hardware Key", Preferences.isUseAndroidKeystore(context) ? "Enabled" : "Disabled");

            bundle.putString("Theme", Preferences.isDarkTheme() ? "Dark" : "Light");

            String syncType = "No sync";
            // Provider codes 1 and 2 each get a name; any other code reports No sync.
            switch (SyncHelper.getSyncProvider()) {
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

            // This repeats the PIN-lock rule used for the bundle above; a rooted device counts as
            // having no lock even when a PIN is stored.
            boolean hasGeneratedPin = !Preferences.isRooted(context) && !TextUtils.isEmpty(Preferences.getGeneratedPin(context));

            // Fingerprint is reported only together with a generated PIN.
            String lockType = hasGeneratedPin ? (Preferences.isFingerprintEnabled() ? "Fingerprint" : "PIN Lock") : "No Lock";
            firebaseAnalytics.setUserProperty("lock_type", lockType);


            // A non-empty last wear sync value counts as a watch in use; the same test gives In
            // use/Not used for the bundle and Yes/No for the user property.
            String androidWear = AppUtils.isNotEmpty(Preferences.getWearLastSync()) ? "In use" : "Not used";
            firebaseAnalytics.setUserProperty("using_watch", AppUtils.isNotEmpty(Preferences.getWearLastSync()) ? "Yes" : "No");
            bundle.putString("Android Wear", androidWear);
            String fingerprint = Preferences.isFingerprintEnabled() ? "In use" : "Not used";
            bundle.putString("Fingerprint", fingerprint);

            // Facebook analytics
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            // The finished bundle goes once to Facebook and is then copied key by key into the
            // Answers event, so every entry must be added before this point; the three OS
            // attributes below go only to Answers.
            logger.logEvent("App Launch", bundle);

            CustomEvent launchEvent = new CustomEvent("App Launch");
            for (String key : bundle.keySet()) {
                launchEvent.putCustomAttribute(key, String.valueOf(bundle.get(key)));
            }
            launchEvent.putCustomAttribute("Android SDK", AppUtils.getVersionCodeName());
            launchEvent.putCustomAttribute("Android API Level", String.valueOf(Build.VERSION.SDK_INT));
            launchEvent.putCustomAttribute("Android Release", Build.VERSION.RELEASE);
            Answers.getInstance().logCustom(launchEvent);
        }
    }

    /**
     * Maps a setting key to a display name and its current value, which is read from preferences,
     * not passed in. PIN_LOCK reuses the launch rule. An unknown key leaves name and value empty,
     * so logEventDetailed keys the Answers attribute by the setting name and gives it an empty
     * value.
     */
    public static void logSettingChanged(String settingName) {

        String value = "";
        String name = "";

        switch (settingName) {
            case "PIN_LOCK":
                boolean hasGeneratedPin = !Preferences.isRooted(AuthenticatorApplication.getAppContext()) && !TextUtils.isEmpty(Preferences.getGeneratedPin(AuthenticatorApplication.getAppContext()));
                value = hasGeneratedPin ? "Enabled" : "Disabled";
                name = "PIN Lock";
                break;
            case "HARDWARE_ENCRYPTION_KEYS":
                value = Preferences.isUseAndroidKeystore(AuthenticatorApplication.getAppContext()) ? "Enabled" : "Disabled";
                name = "HARDWARE_ENCRYPTION_KEYS";
                break;

        }
        logEventDetailed(settingName, name, value);
    }

    /**
     * Passes a null content type, so the Answers attribute is keyed by the event name. For
     * example, logEvent("Backup", "Done") gives the attribute Backup=Done and a Firebase event
     * Backup with item id Done.
     */
    public static void logEvent(String eventName, String eventValue) {
        logEventDetailed(eventName, null, eventValue);
    }

    /**
     * Sends one event to both Answers and Firebase. Answers gets a single attribute named
     * contentType, or eventName when contentType is null or empty. Firebase gets contentType and
     * contentValue as content type and item id, under the event name itself.
     */
    public static void logEventDetailed(String eventName, String contentType, String contentValue) {
        if (!optedOut) {
            // log analytics
            CustomEvent trackedEvent = new CustomEvent(eventName);
            trackedEvent.putCustomAttribute(AppUtils.isNotEmpty(contentType) ? contentType : eventName, contentValue);
            Answers.getInstance().logCustom(trackedEvent);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentValue);
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(AuthenticatorApplication.getAppContext());
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    public static void logRateApp(Activity activity, String referrer) {

        if (!optedOut) {
            // Facebook gets its predefined rating event name; Answers records the referrer as the
            // rating's content name.
            AppEventsLogger.newLogger(activity).logEvent("fb_mobile_rate");

            Answers.getInstance().logRating(new RatingEvent().putContentName(referrer).putContentId("app_rating"));
        }
    }

    public static void logActivityShown(Context context, String activityName) {

        if (!optedOut) {
            Bundle bundle = new Bundle();
            // Screens are logged as the generic SELECT_CONTENT event, with the fixed content type
            // ActivityShown and the activity name as item id.
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ActivityShown");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, activityName);
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

	/*
     * Add Auto view logging for activity transitions
     */

    public static void logScreenView(Activity activity) {
        // This method and the ones below send nothing when opted out, like the ones above.
        if (optedOut) return;
        // The activity's class name relative to the package is used as both content name and
        // content id.
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName(activity.getLocalClassName()).putContentType("Auto Screen Logging").putContentId(activity.getLocalClassName()));
    }

    static void logAppStartCount(int count) {
        if (optedOut) return;

        // The count is passed as a number, not a string, so Answers stores a numeric attribute.
        Answers.getInstance().logCustom(new CustomEvent("App Start with Count").putCustomAttribute("Count", count));
    }

    /**
     * Each flag becomes a Yes/No attribute, but verify is inverted: true means the package is
     * intact and reports Package tampered = No. A null matches is reported as the text empty. The
     * package name is attached only when verify is false.
     */
    public static void logSafetyNetResult(boolean verifyCertificateFlag, boolean verifyCertificateServerFlag, Boolean matches, boolean verify) {
        if (optedOut) return;
        CustomEvent event = new CustomEvent("SafetyNetVerification");
        event.putCustomAttribute("Certificate tampered(server)", verifyCertificateServerFlag ? "Yes" : "No");
        event.putCustomAttribute("Certificate tampered(local)", verifyCertificateFlag ? "Yes" : "No");
        if (matches != null) {
            event.putCustomAttribute("Certified Device", matches.toString());
        } else {
            event.putCustomAttribute("Certified Device", "empty");
        }
        event.putCustomAttribute("Package tampered", verify ? "No" : "Yes");
        if (!verify) {
            event.putCustomAttribute("Package name", AuthenticatorApplication.getAppContext().getPackageName());
        }
        Answers.getInstance().logCustom(event);
    }

    static void logDonation() {
        if (optedOut) return;
        // Records a fixed price of 3.0 USD under the item name Donation; no argument supplies the
        // amount.
        Answers.getInstance().logAddToCart(new AddToCartEvent().putCurrency(Currency.getInstance("USD")).putItemPrice(BigDecimal.valueOf(3.0)).putItemName("Donation").putItemType("donation"));
    }

    static void logInviteFriends(Activity activity, String contentValue) {

        // This call checks optedOut itself; the two sends below are skipped when opted out.
        logEventDetailed("Invite Friends", contentValue, "");
        if (optedOut) return;
        // contentValue is used as the invite method and as both the content type and item id of
        // the Firebase SHARE event.
        Answers.getInstance().logInvite(new InviteEvent().putMethod(contentValue));

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentValue);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentValue);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    public static void logGoogleNowUsage(String googleNowStatus, boolean usedFromGoogleNow) {
        if (optedOut) return;
        // Sent as an Answers share event: the status string is the share method, and
        // usedFromGoogleNow becomes the text true or false under the GoogleNow attribute.
        Answers.getInstance().logShare(new ShareEvent().putCustomAttribute("GoogleNow", String.valueOf(usedFromGoogleNow)).putMethod(googleNowStatus));
    }

    public static void logShortcutLaunch() {
        if (optedOut) return;
        Answers.getInstance().logCustom(new CustomEvent("App Shortcut Launch"));
    }
}
