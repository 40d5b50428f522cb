/*
 * Checks PermissionGrantActivity and AppLockActivity under Robolectric, after AppTestState.unlock
 * has opened the app. The first test posts a notification first, then asserts that opening the
 * permission screen removes it, asks for WRITE_EXTERNAL_STORAGE and stays open until the answer
 * arrives. It then feeds back a denial and checks that the screen finishes and starts
 * AuthenticatorActivity. The second test only checks that AppLockActivity is still running after
 * its setup.
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.fenvovo.authenticatorplus.lock.AppLockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage-permission screen the sync's notification opens, and the registered app-lock screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionGrantActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        AppTestState.reset();
        context = RuntimeEnvironment.getApplication();
        AppTestState.unlock(context);
    }

    @Test
    public void asksForStorageThenOpensTheMainScreenWhateverTheAnswer() {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Posted beforehand so the count of zero afterwards shows the screen cancels pending
        // notifications.
        notifications.notify(1, new Notification());
        PermissionGrantActivity grant = Robolectric.buildActivity(PermissionGrantActivity.class).setup().get();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(grant).getLastRequestedPermission().requestedPermissions[0]);
        // The screen waits for the permission answer before doing anything else.
        assertFalse(grant.isFinishing());
        // A denial is fed in to show the main screen opens even when storage is refused.
        grant.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(grant.isFinishing());
        assertEquals(AuthenticatorActivity.class.getName(),
                shadowOf(grant).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appLockScreenStarts() {
        assertFalse(Robolectric.buildActivity(AppLockActivity.class).setup().get().isFinishing());
    }
}
