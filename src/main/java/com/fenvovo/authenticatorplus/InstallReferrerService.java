package com.fenvovo.authenticatorplus;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.appinvite.AppInviteReferral;

import timber.log.Timber;

/**
 * Reads the App Invites referral of a launch intent off the main thread and reports the
 * invitation to analytics.
 */
public class InstallReferrerService extends IntentService {

    public InstallReferrerService() {
        super("InstallReferrerService");
    }

    /**
     * The referral travels in the launch intent's extras and data, which are copied over.
     */
    public static void start(Context context, Intent referralIntent) {
        Intent intent = new Intent(context, InstallReferrerService.class);
        intent.setData(referralIntent.getData());
        intent.putExtras(referralIntent);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !AppInviteReferral.hasReferral(intent)) {
            return;
        }
        String invitationId = AppInviteReferral.getInvitationId(intent);
        String deepLink = AppInviteReferral.getDeepLink(intent);
        Timber.d("App invite %s deep link %s", invitationId, deepLink);
        AnalyticsTracker.logEvent("App Invite", invitationId);
    }
}
