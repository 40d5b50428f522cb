// Stand-in for Google Play services (play-services-appinvite, App Invites): com.google.android.gms.appinvite.AppInviteReferral.
// A referral is an intent carrying the extras EXTRA_INVITATION_ID and/or EXTRA_DEEP_LINK.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral {
    static final String EXTRA_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
    static final String EXTRA_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";

    public static boolean hasReferral(Intent intent) {
        return intent != null && (intent.hasExtra(EXTRA_INVITATION_ID) || intent.hasExtra(EXTRA_DEEP_LINK));
    }

    public static String getInvitationId(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_INVITATION_ID);
    }

    public static String getDeepLink(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_DEEP_LINK);
    }
}
