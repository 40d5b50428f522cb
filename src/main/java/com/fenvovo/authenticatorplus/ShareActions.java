/*
 * Each method takes the calling Activity and starts one share or invite screen: the Facebook
 * app-invite dialog, a Firebase invite intent whose HTML email body is read from a raw resource, a
 * Twitter tweet composer, or a Google+ share intent. Only the Facebook path checks anything first,
 * doing nothing at all when AppInviteDialog.canShow() is false. The Firebase and Google+ flows
 * start for a result, so their outcome returns to the calling activity's onActivityResult.
 */
package com.fenvovo.authenticatorplus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.plus.PlusShare;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.InputStream;

/**
 * Entry points that start each share or invite flow from the given activity. Each one records an
 * analytics event before it launches anything, unless the user has opted out of analytics.
 */
public class ShareActions {

    public static void shareViaFacebook(Activity activity) {
        if (AppInviteDialog.canShow()) {
            AnalyticsTracker.logEvent("App Invite", "Facebook");
            // The general tracker call runs regardless; only the Answers and Firebase events are
            // gated on optedOut here.
            if (!AnalyticsTracker.optedOut) {
                Answers.getInstance().logInvite(new InviteEvent().putMethod("Facebook"));
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Facebook");
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "Facebook");
                FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SHARE, params);
            }
            AppInviteDialog.show(activity, new AppInviteContent.Builder()
                    .setApplinkUrl("https://invite.example/app")
                    .setPreviewImageUrl("https://images.example/preview.png")
                    .build());
        }
    }

    public static void inviteViaFirebase(Activity activity) {
        AnalyticsTracker.logInviteFriends(activity, "Firebase Invite");
        // The raw email resource becomes the HTML body; an empty result leaves the invite without
        // HTML content.
        final InputStream mail = activity.getResources().openRawResource(R.raw.email);
        final String emailBody = AppUtils.readStream(mail);
        AppInviteInvitation.IntentBuilder intent = new AppInviteInvitation.IntentBuilder(activity.getString(R.string.nav_share_button))
                .setMessage(activity.getString(R.string.google_app_invite_message))
                .setDeepLink(Uri.parse(activity.getString(R.string.deep_link)))
                .setEmailSubject(activity.getString(R.string.invite_email_subject))
                .setGoogleAnalyticsTrackingId(activity.getString(R.string.analytics_id))
                .setOtherPlatformsTargetApplication(AppInviteInvitation.IntentBuilder.PlatformMode.PROJECT_PLATFORM_IOS, activity.getString(R.string.ios_client_id));
        if (AppUtils.isNotEmpty(emailBody)) {
            // The subject is set again together with the HTML content, from the same string
            // resource.
            intent.setEmailHtmlContent(emailBody).setEmailSubject(activity.getString(R.string.invite_email_subject));
        }
        activity.startActivityForResult(intent.build(), 31340);
    }

    public static void shareViaTwitter(Activity activity) {
        AnalyticsTracker.logInviteFriends(activity, "Twitter");
        new TweetComposer.Builder(activity)
                .text(activity.getString(R.string.share_tweet))
                .show();
    }

    public static void shareViaGooglePlus(Activity activity) {
        AnalyticsTracker.logInviteFriends(activity, "Google+");
        // The share text, content URL and deep-link id are fixed literals, not resources, so they
        // are not localised.
        Intent shareIntent = new PlusShare.Builder(activity)
                .setText("Try Authenticator Plus")
                .setType("text/plain")
                .setContentUrl(Uri.parse("https://www.sharedapp.example"))
                .setContentDeepLinkId("https://www.sharedapp.example")
                .getIntent();
        activity.startActivityForResult(shareIntent, 1111);
    }
}
