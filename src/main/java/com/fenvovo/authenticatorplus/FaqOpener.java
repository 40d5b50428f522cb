package com.fenvovo.authenticatorplus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenvovo.authenticatorplus.customtabs.CustomTabsHelper;

public class FaqOpener {

    public static void sendSupportEmail(Activity activity) {
        CustomTabsHelper.openCustomTab(activity.getString(R.string.support_url), activity);
    }

    public static void startSupportEmail(Context context, CharSequence logo) {
        Intent intent = buildSupportIntent(context, logo);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
        }
    }

    public static Intent buildSupportIntent(Context context, CharSequence logo) {
        boolean hasLogo = AppUtils.isNotEmpty(logo);
        String body = com.f.b.a_2.a(context, R.string.support_body)
                .a("uuid", Preferences.getOrCreateUuid(context))
                .a("app_version", "3.8.2")
                .a("os_version", AppUtils.getOsVersion())
                .a("device", Build.BRAND + " - " + Build.MODEL + " - " + Build.MANUFACTURER)
                .a().toString();
        String subject;
        if (hasLogo) {
            subject = context.getString(R.string.support_subject_logo);
            body =  com.f.b.a_2.a(context, R.string.support_body_logo).a("logo", logo).a().toString() + body;
        } else {
            subject = context.getString(R.string.support_subject);
            body = context.getString(R.string.support_body_bug) + body;
        }

        return b.a.a.a_2.a(context)
                .a(context.getString(R.string.support_email))
                .b(subject).c(body)
                .a();
    }
}
