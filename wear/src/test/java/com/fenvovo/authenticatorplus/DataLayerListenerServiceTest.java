/*
 * Drives the watch's listener service with hand-made MessageEvents and checks what it does. A
 * "/start-activity" or "/cloud_to_wear" message must open WearActivity, the latter at the named
 * issuer. A "/settings" message must store the show-always flag, so that codes appear even without
 * a reachable phone. Shared state is reset before and closed after each test.
 */
package com.fenvovo.authenticatorplus;

import static com.fenvovo.authenticatorplus.WearTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fenvovo.authenticatorplus.importer.WearSettings;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watch's listener for the phone's messages. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerListenerServiceTest {

    private DataLayerListenerService service;

    @Before
    public void setUp() {
        reset();
        // The service is created fresh for each test, after the shared state has been reset.
        service = Robolectric.buildService(DataLayerListenerService.class).create().get();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    private static MessageEvent message(final String path, final byte[] data) {
        return new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return data;
            }
        };
    }

    @Test
    public void cloudToWearOpensTheActivityAtTheIssuer() throws Exception {
        // Null data must still start the activity, only without the issuer extra.
        service.onMessageReceived(message("/start-activity", null));
        Intent plain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WearActivity.class.getName(), plain.getComponent().getClassName());
        assertFalse(plain.hasExtra("ISSUER_TO_SHOW"));

        phoneReachable();
        pushAccounts(account("a1", "Alpha", RFC_SECRET), account("b2", "Beta", OTHER_SECRET));
        // The payload is the issuer as UTF-8 bytes; the started intent must carry it lowercased,
        // "Beta" becoming "beta".
        service.onMessageReceived(message("/cloud_to_wear", "Beta".getBytes("UTF-8")));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("beta", intent.getStringExtra("ISSUER_TO_SHOW"));
        // NEW_TASK is needed because the activity is started from a service context, not from an
        // activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        final WearActivity activity = open(intent).get();
        waitFor(() -> shownCard(activity) != null);
        // Lets work posted to the main looper run, so the card shows its code before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Beta", text(shownCard(activity), R.id.card_issuer));
        assertEquals(OTHER_CODE, text(shownCard(activity), R.id.card_code));
    }

    @Test
    public void settingsStoreShowAlwaysAndCodesShowWithoutPhone() throws Exception {
        PutDataMapRequest settings = PutDataMapRequest.create("/settings");
        settings.getDataMap().putBoolean("SETTINGS_SHOW_ALWAYS_KEY", true);
        // The payload is the serialized bytes of a PutDataRequest whose DataMap holds the same key
        // that WearSettings stores.
        service.onMessageReceived(message("/settings", settings.asPutDataRequest().getData()));
        assertTrue(WearSettings.INSTANCE.isShowAlways());

        pushAccounts(account("a1", "Alpha", RFC_SECRET));
        // No phoneReachable() here, so the real code shows only because of the stored show-always
        // flag.
        final WearActivity activity = open(null).get();
        waitFor(() -> shownCard(activity) != null && text(shownCard(activity), R.id.card_code).length() > 0);
        assertEquals(RFC_CODE, text(shownCard(activity), R.id.card_code));
    }
}
