/*
 * Provides support entry points: opening the support URL in a custom tab, or building and
 * launching an email intent to the support address. The email body joins a bug preamble or a
 * logo-request preamble with device and install details.
 */
package com.fenvovo.authenticatorplus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenvovo.authenticatorplus.customtabs.CustomTabsHelper;
import com.squareup.phrase.Phrase;

import de.cketti.mailto.EmailIntentBuilder;

public class FaqOpener {

    public static void openSupportPage(Activity activity) {
        CustomTabsHelper.openCustomTab(activity.getString(R.string.support_url), activity);
    }

    /**
     * If no activity can handle the email intent, ActivityNotFoundException is swallowed and the
     * call does nothing.
     */
    public static void startSupportEmail(Context context, CharSequence logo) {
        Intent intent = buildSupportIntent(context, logo);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
        }
    }

    public static Intent buildSupportIntent(Context context, CharSequence logo) {
        // Whether logo is non-empty decides both the subject and the preamble used below.
        boolean hasLogo = AppUtils.isNotEmpty(logo);
        // Builds the shared details block, which each branch below prefixes with its own preamble.
        String body = Phrase.from(context, R.string.support_body)
                .put("uuid", Preferences.getOrCreateUuid(context))
                .put("app_version", "3.8.2")
                .put("os_version", AppUtils.getOsVersion())
                .put("device", Build.BRAND + " - " + Build.MODEL + " - " + Build.MANUFACTURER)
                .format().toString();
        String subject;
        if (hasLogo) {
            subject = context.getString(R.string.support_subject_logo);
            // The logo text is placed into the logo template, and the result is put before the
            // details block.
            body =  Phrase.from(context, R.string.support_body_logo).put("logo", logo).format().toString() + body;
        } else {
            subject = context.getString(R.string.support_subject);
            body = context.getString(R.string.support_body_bug) + body;
        }

        return EmailIntentBuilder.from(context)
                .to(context.getString(R.string.support_email))
                .subject(subject).body(body)
                .build();
    }
}
