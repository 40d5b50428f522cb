package com.fenvovo.authenticatorplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.c.AccountHolder;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Shared set-up of the watch tests: this JVM is the watch node of the Wearable stand-in's folder. */
final class WearTestSupport {

    /** RFC 6238 test time (start of a 30 s step) and the 6-digit codes of the two secrets below. */
    static final long KNOWN_TIME = 1234567890000L;
    static final String RFC_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    static final String RFC_CODE = "005924";
    static final String OTHER_SECRET = "JBSWY3DPEHPK3PXP";
    static final String OTHER_CODE = "742275";

    static final File DIR = new File("target/gms-wearable-test").getAbsoluteFile();

    private static final List<ActivityController<WearActivity>> opened = new ArrayList<>();

    private WearTestSupport() {
    }

    /** An empty data layer folder, no phone, default watch state. */
    static void reset() {
        System.setProperty("gms.wearable.dir", DIR.getPath());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        delete(DIR);
        WearActivity.isSyncConnected = false;
        AccountHolder.INSTANCE.setAccounts(new ArrayList<>());
    }

    /** Starts the watch screen as the launcher (null) or the listener service (intent) does. */
    static ActivityController<WearActivity> open(Intent intent) {
        ActivityController<WearActivity> controller = Robolectric.buildActivity(WearActivity.class, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Closes the screens of a test, so that their data layer listeners stop. */
    static void closeAll() {
        for (ActivityController<WearActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    /** A running phone node that advertises the accounts capability (the layout LocalDataLayer documents). */
    static void phoneReachable() throws IOException {
        File node = new File(DIR, "nodes/phone.node");
        node.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(node)) {
            out.write("capabilities=authplus_accounts\n".getBytes("UTF-8"));
        }
        // A node counts as running while its file is fresh; this one stays so for the whole test.
        node.setLastModified(System.currentTimeMillis() + 60000);
    }

    static Bundle account(String uid, String issuer, String secret) {
        Bundle b = new Bundle();
        b.putString("uid", uid);
        b.putString("issuer", issuer);
        b.putInt("type", 0);
        b.putString("category", "All Accounts");
        b.putInt("counter", 0);
        b.putString("secret", secret);
        b.putString("email", "me@" + uid);
        return b;
    }

    /** Puts the "/accounts" item as the phone's sync does, with the correction that makes "now" KNOWN_TIME. */
    static void pushAccounts(Bundle... accounts) {
        Context app = RuntimeEnvironment.getApplication();
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        client.blockingConnect(30, TimeUnit.SECONDS);
        ArrayList<DataMap> items = new ArrayList<>();
        for (Bundle account : accounts) {
            items.add(DataMap.fromBundle(account));
        }
        PutDataMapRequest request = PutDataMapRequest.create("/accounts");
        request.getDataMap().putDataMapArrayList("accounts", items);
        request.getDataMap().putLong("time", System.currentTimeMillis());
        request.getDataMap().putLong("timecorrection", KNOWN_TIME - System.currentTimeMillis());
        Wearable.DataApi.putDataItem(client, request.asPutDataRequest()).await(30, TimeUnit.SECONDS);
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The card the pager shows, or null. */
    static View shownCard(Activity activity) {
        ViewGroup pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).isShown()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
