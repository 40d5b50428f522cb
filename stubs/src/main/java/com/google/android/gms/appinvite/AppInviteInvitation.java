// Stand-in for Google Play services (play-services-appinvite, App Invites): com.google.android.gms.appinvite.AppInviteInvitation.
// build() gives a plain intent carrying the invitation fields; getInvitationIds reads the ids back
// from a result intent (extra EXTRA_INVITATION_IDS).
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds an intent with the action ACTION and one extra per setter, and reads invitation ids from
 * a result intent; unlike Play services, nothing checks the title, message or e-mail fields.
 */
public final class AppInviteInvitation {
    static final String ACTION = "com.google.android.gms.appinvite.ACTION_APP_INVITE";
    static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    private AppInviteInvitation() {
    }

    public static String[] getInvitationIds(int resultCode, Intent result) {
        // A result code other than -1, or no intent, gives null; an OK result without the extra
        // gives an empty array.
        if (resultCode != -1 || result == null) {
            return null;
        }
        String[] ids = result.getStringArrayExtra(EXTRA_INVITATION_IDS);
        return ids == null ? new String[0] : ids;
    }

    public static final class IntentBuilder {
        private final Intent intent = new Intent(ACTION);

        public IntentBuilder(CharSequence title) {
            intent.putExtra("com.google.android.gms.appinvite.TITLE", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra("com.google.android.gms.appinvite.MESSAGE", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            intent.putExtra("com.google.android.gms.appinvite.DEEP_LINK", deepLink);
            return this;
        }

        public IntentBuilder setEmailSubject(String subject) {
            intent.putExtra("com.google.android.gms.appinvite.EMAIL_SUBJECT", subject);
            return this;
        }

        public IntentBuilder setEmailHtmlContent(String htmlContent) {
            intent.putExtra("com.google.android.gms.appinvite.EMAIL_CONTENT", htmlContent);
            return this;
        }

        public IntentBuilder setGoogleAnalyticsTrackingId(String trackingId) {
            intent.putExtra("com.google.android.gms.appinvite.GOOGLE_ANALYTICS_TRACKING_ID", trackingId);
            return this;
        }

        public IntentBuilder setOtherPlatformsTargetApplication(int targetPlatform, String clientId) {
            intent.putExtra("com.google.android.gms.appinvite.PLATFORM_" + targetPlatform, clientId);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }

        public @interface PlatformMode {
            int PROJECT_PLATFORM_IOS = 1;
        }
    }
}
