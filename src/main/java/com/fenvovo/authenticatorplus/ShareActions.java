package com.fenvovo.authenticatorplus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;

/**
 * Entry points that start each share or invite flow from the given activity. Each one records an
 * analytics event before it launches anything.
 */
public class ShareActions {

    public static void shareViaFacebook(Activity activity) {
        // Nothing is logged or shown unless this check passes.
        if (com.facebook.d.c.a_2.d()) {
            AnalyticsTracker.logEvent2("App Invite", "Facebook");
            com.b.a.a.b_2.c().a(new com.b.a.a.q().a("Facebook"));
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Facebook");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "Facebook");
            // Firebase SHARE event that uses "Facebook" as both the content type and the item id.
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SHARE, params);
            com.facebook.d.c.a_2.a(activity, new com.facebook.d.b.a_2.a_3()
                    .a("https://invite.example/app")
                    .b("https://images.example/preview.png")
                    .a());
        }
    }

    public static void inviteViaFirebase(Activity activity) {
        AnalyticsTracker.logInviteFriends(activity, "Firebase Invite");
        final InputStream mail = activity.getResources().openRawResource(R.raw.email);
        final String emailBody = AppUtils.readStream(mail);
        com.google.android.gms.appinvite.c_2.a_2 intent = new com.google.android.gms.appinvite.c_2.a_2(activity.getString(R.string.nav_share_button))
                .a((CharSequence) activity.getString(R.string.google_app_invite_message))
                .a(Uri.parse(activity.getString(R.string.deep_link)))
                .a(activity.getString(R.string.invite_email_subject))
                .c(activity.getString(R.string.analytics_id))
                .a(1, activity.getString(R.string.ios_client_id));
        // The raw email body is attached only when it has text. The subject is set again together
        // with it.
        if (AppUtils.isNotEmpty(emailBody)) {
            intent.b(emailBody).a(activity.getString(R.string.invite_email_subject));
        }
        // The result comes back to the activity's onActivityResult under request code 31340.
        activity.startActivityForResult(intent.a(), 31340);
    }

    public static void shareViaTwitter(Activity activity) {
        AnalyticsTracker.logInviteFriends(activity, "Twitter");
        new com.twitter.sdk.android.tweetcomposer.o.a_2(activity)
                .a(activity.getString(R.string.share_tweet))
                .d();
    }

    public static void shareViaGooglePlus(Activity activity) {
        AnalyticsTracker.logInviteFriends(activity, "Google+");
        Intent shareIntent = new com.google.android.gms.plus.e_2.a_2(activity)
                .a((CharSequence) "Try Authenticator Plus")
                .a("text/plain")
                .a(Uri.parse("https://www.sharedapp.example"))
                .b("https://www.sharedapp.example")
                .a();
        // The result comes back to onActivityResult under request code 1111.
        activity.startActivityForResult(shareIntent, 1111);
    }
}
