/*
 * Robolectric tests of the main account screen, each built on an account database opened by
 * AppTestState.openDatabase and filled through add(), which gives every account the same secret so
 * its codes are known in advance. Screens come from build(), which runs the full lifecycle and
 * records the controller so tearDown can destroy it. The rows() helper idles the main looper
 * before reading the laid-out rows, and setClock moves the provider's time correction so
 * time-based codes land on a chosen step. setUp clears static flags of the activity and the
 * application, since Robolectric keeps statics from one test to the next.
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.d.NoCategoriesEvent;
import com.fenvovo.authenticatorplus.d.DropboxUnlinkedEvent;
import com.fenvovo.authenticatorplus.d.ToggleState;
import com.fenvovo.authenticatorplus.model.CustomLogo;
import com.fenvovo.authenticatorplus.sync.GenericAccountService;
import com.fenvovo.authenticatorplus.sync.SyncHelper;
import com.fenvovo.authenticatorplus.ui.DateTimeUtils;
import com.github.clans.fab.FloatingActionButton;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The main screen, built directly on an open database (the start path is tested elsewhere). */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

    /** RFC 4226's "12345678901234567890" in Base32: step/counter 1 gives 287082, 2 gives 359152. */
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    /**
     * A fresh folder per test; only the watch test uses it, and only when the shared Wear folder
     * has no base directory yet.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    /**
     * Opened through AppTestState.openDatabase, so it is the same database the activity reads
     * through AccountStore, and rows written here show up on the screen.
     */
    private AccountDb db;
    /**
     * Every controller built in a test, so tearDown can destroy the screens that are still alive.
     */
    private final List<ActivityController<AuthenticatorActivity>> built = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Unlocks with fixed credentials and drops AccountStore's cached database, so each test
        // starts from an empty database in its own data directory.
        db = AppTestState.openDatabase(context);
        Preferences.initPinSettings(context); // as StartupActivity does: codes in two groups
        // These statics survive between tests in one process; left set, a category picked or a
        // sync forced in one test would change the next.
        AuthenticatorActivity.lastCategoryName = null;
        AuthenticatorApplication.categoriesChanged = false;
        AuthenticatorApplication.forceSync = false;
        // Glide logo loads fail at once, so rows never wait on the network.
        AppTestState.noLogoServer(context);
    }

    /** The receiver and the bus are process-wide: close the screens of a test. */
    @After
    public void tearDown() {
        for (ActivityController<AuthenticatorActivity> controller : built) {
            // Screens that a test already finished and destroyed are skipped, because destroying
            // them a second time through the controller is not valid.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Adds an account with the shared SECRET, counter 0 and the current time, and returns its uid.
     * The uid is read back as the last item of getAllAccounts, so this relies on the newest
     * account being listed last.
     */
    private String add(String name, String issuer, AccountDb.AccountType type, String category) {
        db.addAccountFull(name, SECRET, null, type, 0, null, DateTimeUtils.currentTimestamp(), issuer, name, category);
        ArrayList<AccountDb.AccountItem> items = new ArrayList<>();
        db.getAllAccounts(items);
        return items.get(items.size() - 1).uid;
    }

    private ActivityController<AuthenticatorActivity> build(Intent intent) {
        // setup() drives create, start, postCreate, resume and visible, so the list is laid out
        // when the controller is returned.
        ActivityController<AuthenticatorActivity> controller = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup();
        built.add(controller);
        return controller;
    }

    private AuthenticatorActivity open() {
        return build(new Intent(context, AuthenticatorActivity.class)).get();
    }

    /**
     * Advances the main looper's clock by 20 ms and runs whatever falls due, such as posted
     * adapter refreshes or code ticks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The texts of one view of every row shown. */
    static List<String> rows(AuthenticatorActivity activity, int viewId) {
        // Idles first so that pending list updates are laid out. Only the ListView's current
        // children are read, so rows scrolled out of view are not counted.
        idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < activity.list.getChildCount(); i++) {
            texts.add(((TextView) activity.list.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    private static List<String> names(AuthenticatorActivity activity) {
        return rows(activity, R.id.account_name);
    }

    /**
     * The correction is target minus now, so the provider's corrected time equals correctedMillis.
     * Example: 75000 gives step 75000 / 30000 = 2 with the 30-second step, the code 359152.
     */
    private static void setClock(AuthenticatorActivity activity, long correctedMillis) {
        activity.otpProvider.getTimeCorrection().setCorrectionMillis(correctedMillis - System.currentTimeMillis());
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Job 1: codes for every account; time-based ones change with the step, a tap copies one. */
    @Test
    public void showsCodesAndRefreshesTimeBasedOnesOnANewStep() {
        add("alice", null, AccountDb.AccountType.TOTP, "All Accounts");
        // Sets the stored correction before the screen opens, so the first render is at 45 s, step
        // 1, code 287082. It is shown as "287 082" because initPinSettings groups the digits.
        new TimeCorrection(context).setCorrectionMillis(45000L - System.currentTimeMillis());
        AuthenticatorActivity activity = open();
        assertEquals(Arrays.asList("287 082"), rows(activity, R.id.account_code));
        // The countdown is visible for a time-based row; the counter-based test below checks the
        // "next code" view instead.
        assertEquals(View.VISIBLE, activity.list.getChildAt(0).findViewById(R.id.account_countdown).getVisibility());

        // Moves to 75 s, step 2; the 200 ms of looper time lets the screen's tick notice the new
        // step and redraw.
        setClock(activity, 75000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("359 152"), rows(activity, R.id.account_code));

        // The copied code has no grouping space, unlike the displayed one.
        activity.list.performItemClick(activity.list.getChildAt(0), 0, 0);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("359152", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Rule: a counter-based code is made (and the counter advanced) only on "next code", never on a tick. */
    @Test
    public void counterCodeAdvancesOnlyOnTap() {
        String bob = add("bob", null, AccountDb.AccountType.HOTP, "All Accounts");
        AuthenticatorActivity activity = open();
        // A counter-based row starts empty: no code is made, and the counter is not spent, until
        // the user asks.
        assertEquals(Arrays.asList(""), rows(activity, R.id.account_code));
        View next = activity.list.getChildAt(0).findViewById(R.id.account_next_code);
        assertEquals(View.VISIBLE, next.getVisibility());

        // The first tap advances the counter from 0 to 1 and shows counter 1's code.
        next.performClick();
        assertEquals(Arrays.asList("287 082"), rows(activity, R.id.account_code));
        // Jumping the clock far ahead and ticking must leave the code and the stored counter
        // unchanged.
        setClock(activity, 10_000_000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("287 082"), rows(activity, R.id.account_code));
        assertEquals(Integer.valueOf(1), db.getCounterByUid(bob));

        // The row is looked up again because the list may have rebuilt its child views after the
        // refresh.
        activity.list.getChildAt(0).findViewById(R.id.account_next_code).performClick();
        assertEquals(Arrays.asList("359 152"), rows(activity, R.id.account_code));
    }

    /** Job 2: the category of the launch extra, then of the menu (id 1214, by title), and back to all. */
    @Test
    public void filtersByCategory() {
        db.saveCategory(-1, "Work", 0);
        db.saveCategory(-1, "Home", 1);
        add("alice", null, AccountDb.AccountType.TOTP, "Work");
        add("bob", null, AccountDb.AccountType.TOTP, "Home");
        // The launch extra selects "Work", so only alice shows, and the choice is stored as the
        // current category.
        ActivityController<AuthenticatorActivity> controller = build(new Intent(context, AuthenticatorActivity.class)
                .putExtra("category", "Work"));
        AuthenticatorActivity activity = controller.get();
        assertEquals(Arrays.asList("alice"), names(activity));
        assertEquals("Work", Preferences.getCategory().name);

        // The picker lists the categories, the shown one checked; each has id 1214, chosen by title.
        idle();
        Menu menu = activity.getToolbar().getMenu();
        // Opening the category item fills its submenu; Work was saved with order 0 and Home with
        // order 1, which gives the positions used below.
        menu.performIdentifierAction(R.id.menu_category, 0);
        MenuBuilder picker = (MenuBuilder) menu.findItem(R.id.menu_category).getSubMenu();
        assertEquals("Work", picker.getItem(0).getTitle().toString());
        assertTrue(picker.getItem(0).isChecked());
        // Picking the item at position 1 (Home) switches the list and records the name in the
        // static lastCategoryName.
        picker.performItemAction(picker.getItem(1), 0);
        assertEquals(Arrays.asList("bob"), names(activity));
        assertEquals("Home", AuthenticatorActivity.lastCategoryName);
        // A new main screen opens on the stored category; accounts added now go into it.
        controller = build(new Intent(context, AuthenticatorActivity.class));
        activity = controller.get();
        // The static helper stores carol in the stored category (Home). newIntent then makes the
        // open screen reload its list.
        AuthenticatorActivity.addAccountToCurrentCategory(context, "carol", SECRET, null,
                AccountDb.AccountType.TOTP, 0, null, "carol");
        controller.newIntent(new Intent(context, AuthenticatorActivity.class));
        assertEquals(Arrays.asList("bob", "carol"), names(activity));

        // "All accounts" drops the filter; rows come back in insertion order.
        shadowOf(activity).clickMenuItem(R.id.menu_all_accounts);
        assertEquals(Arrays.asList("alice", "bob", "carol"), names(activity));
    }

    /** Job 3: the search extra, or the search action's query, filters by issuer or name. */
    @Test
    public void filtersBySearch() {
        add("alice", "Google", AccountDb.AccountType.TOTP, "All Accounts");
        add("bob", "GitHub", AccountDb.AccountType.TOTP, "All Accounts");
        add("carol", null, AccountDb.AccountType.TOTP, "All Accounts");
        // "git" matches the issuer "GitHub" regardless of case; an account with an issuer shows as
        // "issuer:name".
        ActivityController<AuthenticatorActivity> controller = build(new Intent(context, AuthenticatorActivity.class)
                .putExtra("com.google.android.gms.actions.SEARCH_ACTION", "git"));
        AuthenticatorActivity activity = controller.get();
        assertEquals(Arrays.asList("GitHub:bob"), names(activity));

        // A search intent delivered to the open screen replaces the filter; "CAROL" matches the
        // name "carol" regardless of case.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "CAROL"));
        assertEquals(Arrays.asList("carol"), names(activity));
    }

    /** Job 4: the add button opens the chooser; an otpauth link adds its account. */
    @Test
    public void addsAnAccountFromAnOtpauthLink() {
        ActivityController<AuthenticatorActivity> controller = build(new Intent(context, AuthenticatorActivity.class));
        AuthenticatorActivity activity = controller.get();
        // The fab menu holds its buttons as children; each FloatingActionButton is clicked, and
        // the chooser screen must be what was started.
        for (int i = 0; i < activity.fab.getChildCount(); i++) {
            if (activity.fab.getChildAt(i) instanceof FloatingActionButton) {
                activity.fab.getChildAt(i).performClick();
            }
        }
        assertEquals(AddOtherAccountActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // The label's prefix before ":" becomes the issuer and "%40" decodes to "@"; in the second
        // link the issuer and counter come from the query.
        controller.newIntent(new Intent(context, AuthenticatorActivity.class)
                .setData(Uri.parse("otpauth://totp/Google:alice%40example.com?secret=" + SECRET)));
        controller.newIntent(new Intent(context, AuthenticatorActivity.class)
                .setData(Uri.parse("otpauth://hotp/bob?secret=" + SECRET + "&issuer=Acme&counter=5")));
        assertEquals(Arrays.asList("Google:alice@example.com", "Acme:bob"), names(activity));
        ArrayList<AccountDb.AccountItem> items = new ArrayList<>();
        db.getAllAccounts(items);
        // The second account is stored as counter-based, with counter 5 taken from the link.
        assertEquals(AccountDb.AccountType.HOTP, db.getTypeByUid(items.get(1).uid));
        assertEquals(Integer.valueOf(5), db.getCounterByUid(items.get(1).uid));
    }

    /** Rule: a link whose secret is not Base32 (or without a secret or type) adds nothing. */
    @Test
    public void refusesABadOtpauthLink() {
        ActivityController<AuthenticatorActivity> controller = build(new Intent(context, AuthenticatorActivity.class));
        // Three links that must be refused: "*" is not a Base32 character, the second has no
        // secret, and "motp" is not a known type.
        for (String link : new String[]{"otpauth://totp/eve?secret=not*base32", "otpauth://totp/eve",
                "otpauth://motp/eve?secret=" + SECRET}) {
            controller.newIntent(new Intent(context, AuthenticatorActivity.class).setData(Uri.parse(link)));
        }
        assertTrue(names(controller.get()).isEmpty());
    }

    /** Job 4: the scan intent of the chooser scans a QR code for a result, in-app or through a scanner app. */
    @Test
    public void scansAQrCodeForAResult() throws Exception {
        // With true the screen takes a photo for a result; with false below it asks an external
        // scanner app instead.
        ActivityController<AuthenticatorActivity> controller = build(AuthenticatorActivity.createScanIntent(context, true));
        AuthenticatorActivity activity = controller.get();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Encodes an otpauth link as a QR code and paints it pixel by pixel into a bitmap, so the
        // photo path has a real image to decode.
        BitMatrix matrix = new QRCodeWriter().encode("otpauth://totp/carol?secret=" + SECRET, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The bitmap is returned in the "data" extra, where a camera puts its thumbnail.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));

        controller.newIntent(AuthenticatorActivity.createScanIntent(context, false));
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The scanner path hands the link back as text in "SCAN_RESULT", with no decoding on the
        // app's side.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "otpauth://totp/dave?secret=" + SECRET));
        // Both results were added: carol from the photo, dave from the scanner.
        assertEquals(Arrays.asList("carol", "dave"), names(activity));
    }

    /** Job 5: rename, move and delete the accounts selected by a long press. */
    @Test
    public void editsMovesAndDeletesSelectedAccounts() {
        db.saveCategory(-1, "Work", 0);
        // The uid lets the test check stored details, not just the shown text.
        String alice = add("alice", null, AccountDb.AccountType.TOTP, "All Accounts");
        add("bob", null, AccountDb.AccountType.TOTP, "All Accounts");
        add("carol", null, AccountDb.AccountType.TOTP, "All Accounts");
        AuthenticatorActivity activity = open();

        // Checking an item starts the action mode whose menu the test drives.
        activity.list.setItemChecked(0, true);
        activity.actionMode.getMenu().performIdentifierAction(R.id.account_rename, 0);
        // The rename dialog's view is its text field; the new name replaces the account's name in
        // the database as well as in the row.
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("alice at work");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("alice at work", "bob", "carol"), names(activity));
        assertEquals("alice at work", db.getAccountDetails(alice).email);

        activity.list.setItemChecked(0, true);
        activity.list.setItemChecked(1, true);
        activity.actionMode.getMenu().performIdentifierAction(R.id.account_move, 0);
        // alice and bob are moved by picking the dialog's item at position 1, which must be Work
        // since alice's stored category becomes Work.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Work", db.getAccountDetails(alice).category);

        activity.list.setItemChecked(1, true);
        activity.list.setItemChecked(2, true);
        activity.actionMode.getMenu().performIdentifierAction(R.id.account_delete, 0);
        // Deleting bob and carol leaves alice; the database must report two deleted rows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("alice at work"), names(activity));
        assertEquals(2, AccountDb.getDeletedRows(db.database, null).size());
    }

    /** Job 5: a drop reorders; in a category the moved accounts keep the slots of that category. */
    @Test
    public void reorderKeepsOtherAccountsInPlace() {
        db.saveCategory(-1, "Work", 0);
        add("alice", null, AccountDb.AccountType.TOTP, "Work");
        add("bob", null, AccountDb.AccountType.TOTP, "All Accounts");
        add("carol", null, AccountDb.AccountType.TOTP, "Work");
        AuthenticatorActivity activity = build(new Intent(context, AuthenticatorActivity.class)
                .putExtra("category", "Work")).get();
        // Within Work the list shows alice, carol. Dropping carol at the top swaps them, and in
        // the full list carol takes alice's old slot 0 and alice takes carol's slot 2, while bob
        // stays at 1.
        activity.list.moveItem(1, 0);
        assertEquals(Arrays.asList("carol", "alice"), names(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_all_accounts);
        assertEquals(Arrays.asList("carol", "bob", "alice"), names(activity));
    }

    /** Job 5: "check code" opens the check with the account's label; "show on watch" sends its issuer off the UI thread. */
    @Test
    public void checksCodeAndShowsOnWatch() throws Exception {
        add("alice", "Google", AccountDb.AccountType.TOTP, "All Accounts");
        AuthenticatorActivity activity = open();
        activity.list.setItemChecked(0, true);
        activity.actionMode.getMenu().performIdentifierAction(R.id.account_check_code, 0);
        Intent check = nextStarted(activity);
        assertEquals(CheckCodeActivity.class.getName(), check.getComponent().getClassName());
        // The check screen gets the account's name in the "user" extra.
        assertEquals("alice", check.getStringExtra("user"));

        // The Wear data layer stand-in: a watch node present in its shared folder gets the message.
        Object layer = ReflectionHelpers.getStaticField(Class.forName("com.google.android.gms.wearable.LocalDataLayer"), "INSTANCE");
        File base = ReflectionHelpers.getField(layer, "base");
        if (base == null) {
            base = temp.newFolder("wear");
            System.setProperty("gms.wearable.dir", base.getPath());
        }
        // An empty file under nodes/ is enough for a watch node to count as connected.
        File watch = new File(base, "nodes/watch.node");
        watch.getParentFile().mkdirs();
        Files.write(watch.toPath(), new byte[0]);
        File inbox = new File(base, "inbox/watch");
        activity.list.setItemChecked(0, true);
        activity.actionMode.getMenu().performIdentifierAction(R.id.account_show_on_watch, 0);
        File[] sent = null;
        // The send happens off the UI thread, so the inbox is polled every 100 ms for at most 10
        // seconds until an .evt file appears.
        for (int i = 0; i < 100 && (sent == null || sent.length == 0); i++) {
            Thread.sleep(100);
            sent = inbox.listFiles((dir, name) -> name.endsWith(".evt"));
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(sent[0]))) {
            // The leading int and string are skipped; the test checks only the message path and
            // the payload.
            in.readInt();
            in.readUTF();
            assertEquals("/cloud_to_wear", in.readUTF());
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            // The payload is the issuer, encoded as UTF-8.
            assertEquals("Google", new String(payload, StandardCharsets.UTF_8));
        } finally {
            // The node and the message are removed so a later test does not find a watch or an old
            // message.
            watch.delete();
            sent[0].delete();
        }
    }

    /** Job 6: the wizard's import request starts the first sync; a push message is shown. */
    @Test
    public void startsTheImportAndShowsAPushMessage() {
        AuthenticatorActivity activity = build(new Intent(context, AuthenticatorActivity.class)
                .putExtra("NEED_TO_IMPORT", true).putExtra("GCM_MESSAGE", "hello")).get();
        assertTrue(Preferences.isImporting(context));
        assertEquals(1, AccountManager.get(context).getAccountsByType(SyncHelper.AUTHORITY).length);
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Job 6: the sync adapter's results and the bus events. */
    @Test
    public void reactsToSyncResultsAndBusEvents() {
        AuthenticatorActivity activity = open();
        // The account is added after the screen opened, so it shows only if the result broadcast
        // makes the list reload.
        add("alice", null, AccountDb.AccountType.TOTP, "All Accounts");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        // Broadcasts of type 2 carry the sync adapter's result. Result 2 reloads the list, 5 opens
        // the password-mismatch screen, 6 opens the connect screen; 4 is sent only to check it is
        // handled without a crash.
        broadcasts.sendBroadcast(new Intent("my-event").putExtra("type", 2).putExtra("result", 2));
        assertEquals(Arrays.asList("alice"), names(activity));
        broadcasts.sendBroadcast(new Intent("my-event").putExtra("type", 2).putExtra("result", 5));
        idle();
        assertEquals(PasswordMismatchActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        broadcasts.sendBroadcast(new Intent("my-event").putExtra("type", 2).putExtra("result", 6));
        idle();
        assertEquals(CloudConnectActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        broadcasts.sendBroadcast(new Intent("my-event").putExtra("type", 2).putExtra("result", 4));
        idle();

        // The bus delivers synchronously to the registered screen, so the started activity can be
        // read without idling.
        EventBusHolder.getBus().post(new DropboxUnlinkedEvent());
        assertEquals(CloudConnectActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        EventBusHolder.getBus().post(new NoCategoriesEvent());
        assertEquals(CategoryListActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // A toggle event set to true raises the forceSync flag.
        EventBusHolder.getBus().post(new ToggleState(true));
        assertTrue(AuthenticatorApplication.forceSync);
    }

    /** Job 6: "sync now" forces a download-and-merge sync; changed categories republish the shortcuts. */
    @Test
    public void syncsNowAndFollowsCategoryChanges() {
        ActivityController<AuthenticatorActivity> controller = build(new Intent(context, AuthenticatorActivity.class));
        // The menu sets forceSync and asks for exactly one sync on the sync account and authority.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_sync_now);
        assertTrue(AuthenticatorApplication.forceSync);
        assertEquals(1, ShadowContentResolver.getStatus(GenericAccountService.getAccount(SyncHelper.AUTHORITY),
                SyncHelper.AUTHORITY).syncRequests);

        db.saveCategory(-1, "Work", 0);
        // With the flag raised, the next resume rebuilds the shortcuts from the categories and
        // clears the flag; with only Work saved there is one dynamic shortcut.
        AuthenticatorApplication.categoriesChanged = true;
        controller.pause().resume();
        assertFalse(AuthenticatorApplication.categoriesChanged);
        assertEquals(1, context.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());
    }

    /** Job 7: the menu opens the other screens, exports, and shows the share sheet (invite for a result). */
    @Test
    public void menuOpensScreensExportsAndShares() throws Exception {
        add("alice", null, AccountDb.AccountType.TOTP, "All Accounts");
        AuthenticatorActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_categories);
        assertEquals(CategoryListActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_export);
        // Item 1 of the export dialog writes one otpauth line per account to accounts.txt in the
        // external app folder.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File export = new File(DatabaseExporter.getExternalAppDirectory(), "accounts.txt");
        assertEquals("otpauth://totp/alice?secret=" + SECRET + "&digits=6\n",
                new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8));
        // The neutral button shares the file: the chooser's wrapped intent is a send with the file
        // as its stream.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView targets = (ListView) sheet.findViewById(R.id.sheet_list);
        // Picking the first target of the share sheet starts the invite for a result; the result
        // is delivered back so the screen's handling of it is run.
        targets.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult invite = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(31340, invite.requestCode);
        shadowOf(activity).receiveResult(invite.intent, Activity.RESULT_OK, new Intent());
    }

    /** Job 8: scrolling down the list hides the add button, scrolling back shows it. */
    @Test
    public void scrollingHidesTheAddButton() {
        // Fifteen rows are more than the screen shows at once, so a selection at 10 scrolls the
        // list.
        for (int i = 0; i < 15; i++) {
            add("account " + i, null, AccountDb.AccountType.TOTP, "All Accounts");
        }
        AuthenticatorActivity activity = open();
        activity.list.setSelection(10);
        idle();
        assertTrue(activity.fab.isMenuButtonHidden());
        activity.list.setSelection(0);
        idle();
        assertFalse(activity.fab.isMenuButtonHidden());
    }

    /** Job 8: an account takes another issuer's logo; "not listed" asks support for it. */
    @Test
    public void choosesALogoOrAsksSupportForIt() {
        String alice = add("alice", "Google", AccountDb.AccountType.TOTP, "All Accounts");
        add("bob", "Acme", AccountDb.AccountType.TOTP, "All Accounts");
        AuthenticatorActivity activity = open();
        activity.list.setItemChecked(1, true);
        activity.actionMode.getMenu().performIdentifierAction(R.id.account_logo_choice, 0);
        // For bob, item 0 of the logo dialog is the other issuer's logo (Google); it is stored
        // under bob's uid in the JSON of custom logos, and alice gets no entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        CustomLogo logos = new Gson().fromJson(Preferences.getCustomLogos(), CustomLogo.class);
        assertTrue(logos.logos.values().iterator().next().endsWith("/Google.png"));
        assertNull(logos.logos.get(alice));

        activity.list.setItemChecked(0, true);
        activity.actionMode.getMenu().performIdentifierAction(R.id.account_logo_choice, 0);
        // Item 2 is "not listed", which starts an email (SENDTO) to ask for the logo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Intent.ACTION_SENDTO, nextStarted(activity).getAction());
    }

    /** Back leaves the app: the main screen finishes and the start screen keeps no history below it. */
    @Test
    public void backLeavesTheApp() throws Exception {
        AuthenticatorActivity activity = open();
        // Back finishes the screen. Because the start screen has noHistory in the manifest,
        // nothing stays below it, and back leaves the app.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        ActivityInfo startup = context.getPackageManager().getActivityInfo(new ComponentName(context, StartupActivity.class), 0);
        assertTrue((startup.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }
}
