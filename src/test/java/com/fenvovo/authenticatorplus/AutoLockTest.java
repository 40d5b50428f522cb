package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The lifecycle callbacks that the Application registers send the user back
 * through StartupActivity once the lock timeout has passed or when the database is not open.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLockTest {

    @Test
    public void comingBackAfterTheTimeoutOrWithTheDatabaseClosedLocks() throws Exception {
        AppTestState.reset();
        Context context = RuntimeEnvironment.getApplication();
        AppTestState.storeCredentials(context, "correct horse battery", "1234", "9999");
        EncryptionHelper.setCredentials("1234", "correct horse battery"); // unlocked

        ActivityController<AboutActivity> screen = Robolectric.buildActivity(AboutActivity.class).setup();
        assertFalse(screen.get().isFinishing());
        screen.pause().stop(); // the user leaves the app
        long closed = Preferences.getLastCloseTime(0);
        assertTrue(System.currentTimeMillis() - closed < 60_000);

        Preferences.setLastCloseTime(context, closed - 10 * 60_000); // and comes back 10 minutes later
        screen.restart().start();
        assertTrue(screen.get().isFinishing());
        Intent startup = AppTestState.awaitStartedActivity();
        assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
        assertNull(EncryptionHelper.password);

        AppTestState.reset(); // a new process, within the timeout, opens a deep screen
        Preferences.setLastCloseTime(context, System.currentTimeMillis());
        assertTrue(Robolectric.buildActivity(AboutActivity.class).create().get().isFinishing());
        assertEquals(StartupActivity.class.getName(), AppTestState.awaitStartedActivity().getComponent().getClassName());
    }
}
