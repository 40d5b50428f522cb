package com.fenvovo.authenticatorplus.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;

/**
 * Opens a web page in a Custom Tab, or in the plain browser when no installed browser offers
 * Custom Tabs.
 */
public class CustomTabsHelper {

    public static void openCustomTab(String url, Activity activity) {
        Uri uri = Uri.parse(url);
        if (CustomTabsClient.getPackageName(activity, null) != null) {
            new CustomTabsIntent.Builder().build().launchUrl(activity, uri);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
