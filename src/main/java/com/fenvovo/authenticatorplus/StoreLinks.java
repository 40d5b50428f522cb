/*
 * Works out which app store installed this app and opens store pages for a package.
 * getInstallerStore chooses a Store from the installer package name. The openStorePage methods
 * turn a Store into a URL pair, and openUrl or openUrlWithReferrer try the app-scheme link at
 * index 0 first, falling back to the web link at index 1 when no activity handles it. Each URL
 * array therefore needs both entries.
 */
package com.fenvovo.authenticatorplus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

public class StoreLinks {

    public static final String[] amazonSearchUrls = new String[]{"amzn://apps/android/?s=",
            "http://www.amazon.com/gp/mas/dl/android?s="};
    public static final String[] amazonProductUrls = new String[]{"amzn://apps/android/?p=",
            "http://www.amazon.com/gp/mas/dl/android?p="};
    public static final String[] marketUrls = new String[]{"market://details?id=",
            "http://play.google.com/store/apps/details?id="};

    /**
     * toString returns the same text as each constant's name.
     */
    public enum Store {
        GOOGLE, AMAZON, SAMSUNG, NONE;

        @Override
        public String toString() {
            String result;
            switch (this) {
                case GOOGLE:
                    result = "GOOGLE";
                    break;
                case AMAZON:
                    result = "AMAZON";
                    break;
                case SAMSUNG:
                    result = "SAMSUNG";
                    break;
                case NONE:
                    result = "NONE";
                    break;
                default:
                    result = "NONE";
                    break;
            }
            return result;
        }
    }

    /**
     * With no recorded installer, the presence of an activity for the samsungapps scheme decides
     * between SAMSUNG and GOOGLE. Two known installer packages map to GOOGLE, one maps to SAMSUNG,
     * and any other installer gives NONE.
     */
    public static Store getInstallerStore(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String installerPackageName = packageManager.getInstallerPackageName(packageName);
        if (TextUtils.isEmpty(installerPackageName)) {
            if (isSamsungAppsInstalled(context)) {
                return Store.SAMSUNG;
            } else {
                // Default to Google
                return Store.GOOGLE;
            }
        } else if (installerPackageName.equals("com.android.vending") ||
                installerPackageName.equals("com.google.android.feedback")) {
            return Store.GOOGLE;
        } else if (installerPackageName.equals("com.sec.android.app.samsungapps")) {
            return Store.SAMSUNG;
        } else {
            return Store.NONE;
        }
    }

    public static boolean isSamsungAppsInstalled(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("samsungapps://ProductDetail/com.sec.android.app.samsungapps"));
        // Any activity that resolves the URI counts as the store app being installed.
        int count = context.getPackageManager().queryIntentActivities(intent, 0).size();
        return count > 0;
    }

    public static void openStorePage(Activity activity, int messageResource, String
            packageName, Store store) {
        openStorePageWithReferrer(activity, messageResource, packageName, store, null);
    }

    /**
     * Open store page
     */
    public static void openStorePageWithReferrer(Activity activity, int messageResource, String
            packageName, Store store, String referrer) {
        Context
                context = activity.getApplicationContext();

        // -1 means no toast; any other value must be a valid string resource.
        if (messageResource != -1) {
            Toast.makeText(context, messageResource, Toast.LENGTH_LONG).show();
        }

        String[] storeUrls = null;

        // Only GOOGLE uses the market URLs. Every other store, including SAMSUNG and NONE, uses
        // the product URLs for this app's own package and the search URLs for any other package,
        // so packageName must be non-null on that path.
        if (store == Store.GOOGLE) {
            storeUrls = marketUrls;
        } else if (packageName.equals("com.fenvovo.authenticatorplus")) {
            storeUrls = amazonProductUrls;
        } else {
            storeUrls = amazonSearchUrls;
        }
        // The referrer is applied only on the GOOGLE path; on any other path it is dropped.
        if (referrer != null && store == Store.GOOGLE) {
            openUrlWithReferrer(activity, storeUrls, packageName, referrer);
        } else {
            openUrl(activity, storeUrls, packageName);
        }
    }

    private static void openUrlWithReferrer(Activity activity, String[] urls, String packageName, String referrer) {
        try {
            String appUrl = urls[0];
            // The referrer is inserted twice, unencoded, into an already percent-encoded query;
            // for referrer menu it reads
            // &referrer=utm_source%3Dmenu%26utm_medium%3Dmenu%26utm_campaign%3DUpgrade%2520to%2520pro.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl + packageName +
                    "&referrer=utm_source%3D" + referrer + "%" +
                            "26utm_medium%3D" + referrer + "%26utm_campaign%3DUpgrade%2520" +
                            "to%2520pro"));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            String webUrl = urls[1];
            // Each %% becomes a single %, so this builds the same query as above, here for the web
            // URL.
            String query = String.format("&referrer=utm_source%%3D%s%%26utm_medium%%3D%s%" +
                    "%26utm_campaign%%3DUpgrade%%2520to%%2520pro", referrer, referrer);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl + packageName + query));
            // This second start has no catch, so if nothing handles the web URL either,
            // ActivityNotFoundException reaches the caller; openUrl behaves the same way.
            activity.startActivity(intent);
        }
    }

    private static void openUrl(Activity activity, String[] urls, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(new StringBuilder(urls[0])
                    .append(packageName).toString()));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            Intent intent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse(new StringBuilder(urls[1])
                            .append(packageName).toString()));
            activity.startActivity(intent);
        }
    }
}
