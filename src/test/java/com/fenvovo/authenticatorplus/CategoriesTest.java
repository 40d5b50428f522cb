/*
 * Robolectric tests drive the category screens against a real AccountDb: the category list with
 * its create dialog and drag reordering, the edit screen's rename, membership, save and delete
 * actions, the main screen's category picker and the launcher shortcuts it publishes. setUp opens
 * the database through AppTestState, runs AsyncTasks inline and clears static state, so each test
 * starts from an empty, unpicked state. seed then stores two categories and three accounts. Each
 * test clicks through a screen and then reads the database, the Preferences selection or the
 * started intents back through the small helpers. Any main screen opened through openMain is
 * destroyed in tearDown.
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.ui.DateTimeUtils;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The category list, the edit screen, the main menu's category picker, launcher shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    private Context context;
    /**
     * Opened fresh in setUp. The helpers below read categories and accounts straight from it to
     * check what the screens stored.
     */
    private AccountDb db;
    /** Logo URLs Glide was asked for; no logo server in tests, every load fails at once. */
    private final List<String> logos = new ArrayList<>();
    /** The main screen registers on the process-wide bus: close it after each test. */
    private final List<ActivityController<AuthenticatorActivity>> mainScreens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = AppTestState.openDatabase(context);
        // Runs every AsyncTask on the calling thread, so database work started by a click has
        // finished by the time the assertions read the database.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These statics outlive a single test in the same process. Clearing them keeps one test's
        // category pick or change flag from showing up in another.
        AuthenticatorActivity.lastCategoryName = null;
        AuthenticatorApplication.categoriesChanged = false;
        // Every logo URL requested is appended to logos, which editRenamesAndSetsMembers inspects
        // to see which accounts asked for one.
        AppTestState.noLogoServer(context, logos);
    }

    @After
    public void tearDown() {
        for (ActivityController<AuthenticatorActivity> controller : mainScreens) {
            // Pause, stop, destroy in lifecycle order, so each main screen is fully shut down
            // before the next test builds its own.
            controller.pause().stop().destroy();
        }
    }

    private ActivityController<AuthenticatorActivity> openMain(Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is kept so
        // tearDown can destroy it.
        ActivityController<AuthenticatorActivity> controller = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup();
        mainScreens.add(controller);
        return controller;
    }

    /**
     * Positions 0 and 1 fix the order getCategories returns, which every name-list assertion
     * relies on. alice is in Work, carol in My Bank, and bob is stored under the name All
     * Accounts, which the edit screen labels as uncategorised. Only alice is given the value in
     * the eighth argument, and she is the only account whose logo gets requested.
     */
    private void seed() {
        db.saveCategory(-1, "Work", 0);
        db.saveCategory(-1, "My Bank", 1);
        String ts = DateTimeUtils.currentTimestamp();
        db.addAccountFull("alice", "JBSWY3DPEHPK3PXP", null, AccountDb.AccountType.TOTP, 0, null, ts, "Google", "alice", "Work");
        db.addAccountFull("bob", "JBSWY3DPEHPK3PXQ", null, AccountDb.AccountType.TOTP, 0, null, ts, null, "bob", "All Accounts");
        db.addAccountFull("carol", "JBSWY3DPEHPK3PXR", null, AccountDb.AccountType.TOTP, 0, null, ts, null, "carol", "My Bank");
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, so posted dialog shows, clicks and
        // list refreshes take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the names in the order getCategories(false) gives them; the tests compare that order
     * with the expected positions.
     */
    private List<String> categoryNames() {
        List<String> names = new ArrayList<>();
        for (AccountDb.CategoryItem item : db.getCategories(false)) {
            names.add(item.name);
        }
        return names;
    }

    /**
     * Maps each account's email to its stored category name. A repeated email would keep only the
     * last account; the seeded emails are distinct.
     */
    private HashMap<String, String> accountCategories() {
        ArrayList<AccountDb.AccountItem> accounts = new ArrayList<>();
        db.getAllAccounts(accounts);
        HashMap<String, String> map = new HashMap<>();
        for (AccountDb.AccountItem item : accounts) {
            map.put(item.email, item.category);
        }
        return map;
    }

    /**
     * Returns null when no stored category has that name.
     */
    private AccountDb.CategoryItem category(String name) {
        for (AccountDb.CategoryItem item : db.getCategories(false)) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    private AlertDialog openNewCategoryDialog(CategoryListActivity activity) {
        // idle() runs what the click queued, so the dialog is the latest one when it is fetched.
        activity.findViewById(R.id.category_new).performClick();
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Setting the text runs the field's text watchers, which enable or disable the dialog's create
     * button.
     */
    private static void type(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.category_new_input)).setText(text);
    }

    private static String startedCategory(android.app.Activity activity) {
        // getNextStartedActivity consumes the intent, so a later call sees the following start or
        // null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryEditActivity.class.getName(), next.getComponent().getClassName());
        // The category extra carries the whole CategoryItem; only its name is returned for
        // comparison.
        return ((AccountDb.CategoryItem) next.getParcelableExtra("category")).name;
    }

    @Test
    public void createsACategoryAndOpensItsEditScreen() {
        seed();
        CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        AlertDialog dialog = openNewCategoryDialog(activity);
        // Surrounding spaces are trimmed, so the category is stored as Games.
        type(dialog, " Games ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(dialog.isShowing());
        // A new category goes after the existing ones.
        assertEquals(List.of("Work", "My Bank", "Games"), categoryNames());
        assertEquals("Games", startedCategory(activity));
        // The list refreshes to show all three rows without reopening the screen.
        assertEquals(3, activity.mDragSortListView.getAdapter().getCount());
    }

    @Test
    public void createRefusesBlankDuplicateAndAllAccountsNames() {
        seed();
        CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        AlertDialog dialog = openNewCategoryDialog(activity);
        Button create = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button stays disabled while the field is empty or blank. A taken name still enables
        // it, and the refusal only comes on click.
        assertFalse(create.isEnabled());
        type(dialog, "   ");
        assertFalse(create.isEnabled());

        // All Accounts is refused like a stored name even though no category row carries it. In
        // both cases the dialog stays open with the exists error, and nothing is stored or
        // started.
        for (String taken : new String[]{"Work", "All Accounts"}) {
            type(dialog, taken);
            assertTrue(create.isEnabled());
            create.performClick();
            idle();
            assertTrue(dialog.isShowing());
            assertEquals(context.getString(R.string.category_name_exists),
                    ((EditText) dialog.findViewById(R.id.category_new_input)).getError().toString());
        }
        assertEquals(List.of("Work", "My Bank"), categoryNames());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** One touch event, then 300 ms of frames (the list animates by reposting itself, so idle() never ends). */
    private static void touch(android.app.Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        for (int frame = 0; frame < 30; frame++) {
            // Moves the clock 10 ms past uptime, so delayed animation callbacks come due. Thirty
            // such frames make up the 300 ms.
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 10);
            // At most 20 tasks per frame, because the animating list keeps reposting itself and
            // running until idle would never stop.
            for (int task = 0; task < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    @Test
    public void dragReordersAndTheOrderPersists() {
        seed();
        // A third category at position 2 gives the drag a row to pass over.
        db.saveCategory(-1, "Family", 2);
        CategoryListActivity activity = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        DragSortListView list = activity.mDragSortListView;
        // The user drags the first row by its handle below the third one (window coordinates).
        int[] handle = new int[2];
        list.getChildAt(0).findViewById(R.id.drag_handle).getLocationInWindow(handle);
        int[] third = new int[2];
        list.getChildAt(2).getLocationInWindow(third);
        // The touch starts 4 px inside the handle and ends 4 px above the third row's bottom edge,
        // so the drop lands on that row.
        float x = handle[0] + 4, fromY = handle[1] + 4, toY = third[1] + list.getChildAt(2).getHeight() - 4;
        touch(activity, MotionEvent.ACTION_DOWN, x, fromY);
        // Ten MOVE events each advance a tenth of the way; step 5, for example, is halfway between
        // fromY and toY. The list therefore sees a gradual drag rather than a jump.
        for (int i = 1; i <= 10; i++) {
            touch(activity, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10);
        }
        touch(activity, MotionEvent.ACTION_UP, x, toY);

        // Work moved from first to third place, and the other two each moved up one.
        assertEquals(List.of("My Bank", "Family", "Work"), categoryNames());
        // A new list shows the stored order; a tap on a row opens that category.
        CategoryListActivity again = Robolectric.buildActivity(CategoryListActivity.class).setup().get();
        // Position 2 now holds Work, so the tap must open Work's edit screen.
        again.mDragSortListView.performItemClick(again.mDragSortListView.getChildAt(2), 2, 0);
        assertEquals("Work", startedCategory(again));
    }

    private ActivityController<CategoryEditActivity> openEdit(String name) {
        // A name that is not stored yields a null category extra.
        Intent intent = new Intent(context, CategoryEditActivity.class).putExtra("category", category(name));
        return Robolectric.buildActivity(CategoryEditActivity.class, intent).setup();
    }

    private static View row(CategoryEditActivity activity, String email) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only the end of the row's name text must match the email.
            if (((TextView) row.findViewById(R.id.category_edit_name)).getText().toString().endsWith(email)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + email);
    }

    private static String label(View row) {
        TextView label = (TextView) row.findViewById(R.id.category_edit_category);
        // A hidden label reads as empty, which is how a member of the edited category shows.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    /** Clicks an item of the contextual action bar as the user does. */
    private static void clickAction(CategoryEditActivity activity, int itemId) {
        // Searches the whole window, since the contextual bar is not a child of the activity's
        // content view.
        ActionMenuItemView button = findAction(activity.getWindow().getDecorView(), itemId);
        assertNotNull(button);
        button.performClick();
        idle();
    }

    private static ActionMenuItemView findAction(View view, int itemId) {
        // Depth-first search that returns the first ActionMenuItemView whose item has the id, or
        // null if none does.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return (ActionMenuItemView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuItemView found = findAction(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void editRenamesAndSetsMembers() {
        seed();
        // Work is made the selected category, so the test can check that a rename also updates the
        // stored selection.
        Preferences.setCategory(category("Work"));
        ActivityController<CategoryEditActivity> controller = openEdit("Work");
        CategoryEditActivity activity = controller.get();
        assertEquals("Work", activity.categoryName.getText().toString());
        assertTrue(((CheckBox) row(activity, "alice").findViewById(R.id.category_edit_check)).isChecked());
        assertEquals("", label(row(activity, "alice")));
        // Only alice's row asked for a logo.
        assertEquals(List.of("https://logos.otp-vendor.example/Google.png"), logos);
        // bob, stored under All Accounts, is shown as uncategorised inside brackets; a member of
        // another category shows that category's name.
        assertEquals("[ " + context.getString(R.string.cat_edit_uncategorized) + " ]", label(row(activity, "bob")));
        assertEquals("[ My Bank ]", label(row(activity, "carol")));

        // Leaving the screen after typing a shorter name and coming back keeps it open, the cursor after the name.
        activity.categoryName.setText("Of");
        // A full stop and restart cycle must keep the unsaved name. The screen must not close, and
        // the cursor must sit after the 2 characters of Of.
        controller.pause().stop().restart().start().resume();
        assertFalse(activity.isFinishing());
        assertEquals(2, activity.categoryName.getSelectionStart());

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        View bob = row(activity, "bob");
        // Tapping bob's row ticks his checkbox, so saving adds him to the category.
        list.performItemClick(bob, list.getPositionForView(bob), 0);
        idle();
        assertTrue(((CheckBox) row(activity, "bob").findViewById(R.id.category_edit_check)).isChecked());
        activity.categoryName.setText("Office");
        clickAction(activity, R.id.category_edit_save);

        assertTrue(activity.isFinishing());
        // The rename keeps the category at its position.
        assertEquals(List.of("Office", "My Bank"), categoryNames());
        HashMap<String, String> members = accountCategories();
        assertEquals("Office", members.get("alice"));
        assertEquals("Office", members.get("bob"));
        // carol belongs to another category and is untouched by the save.
        assertEquals("My Bank", members.get("carol"));
        // The selected category follows the rename.
        assertEquals("Office", Preferences.getCategory().name);
    }

    @Test
    public void saveRefusesBlankAndTakenNames() {
        seed();
        CategoryEditActivity activity = openEdit("Work").get();
        // A blank name, another category's name and the reserved All Accounts name are each
        // refused. The screen stays open with an error on the field, and the checks after the loop
        // show nothing was stored.
        for (String name : new String[]{"  ", "My Bank", "All Accounts"}) {
            activity.categoryName.setText(name);
            clickAction(activity, R.id.category_edit_save);
            assertFalse(activity.isFinishing());
            assertNotNull(activity.categoryName.getError());
        }
        assertEquals(List.of("Work", "My Bank"), categoryNames());
        assertEquals("Work", accountCategories().get("alice"));
    }

    @Test
    public void deleteMovesMembersToAllAccountsAndResetsTheSelection() {
        seed();
        Preferences.setCategory(category("Work"));
        CategoryEditActivity activity = openEdit("Work").get();
        clickAction(activity, R.id.category_edit_delete);

        assertTrue(activity.isFinishing());
        assertEquals(List.of("My Bank"), categoryNames());
        // My Bank moves up from position 1 to 0 once Work is gone.
        assertEquals(0, category("My Bank").position);
        assertEquals("All Accounts", accountCategories().get("alice"));
        assertEquals("My Bank", accountCategories().get("carol"));
        // The deleted category was selected, so the selection falls back to All Accounts with id
        // -1.
        assertEquals(-1, Preferences.getCategory().id);
        assertEquals("All Accounts", Preferences.getCategory().name);
    }

    /** The edit screen's white menu icons leave the main screen's delete icon (the same drawable) its own colour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editScreenIconTintStaysOnTheEditScreen() {
        seed();
        // The edit screen is opened first, so its icon tinting has already happened when the main
        // screen's icon is drawn.
        openEdit("Work");
        AuthenticatorActivity main = openMain(null).get();
        // Checking a row starts the main screen's action mode, whose menu holds the delete item.
        main.list.setItemChecked(0, true);
        Drawable delete = main.actionMode.getMenu().findItem(R.id.account_delete).getIcon();
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        delete.setBounds(0, 0, 24, 24);
        delete.draw(new Canvas(bitmap));
        // The centre pixel of the 24 by 24 drawing must carry the main screen's own colour, not
        // the edit screen's white.
        assertEquals(0xFF212121, bitmap.getPixel(12, 12));
    }

    private static Menu optionsMenu(AuthenticatorActivity activity) {
        // Runs queued work first, so the toolbar menu is in place before it is read.
        idle();
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void mainMenuPicksACategory() {
        seed();
        AuthenticatorActivity activity = openMain(null).get();
        Menu menu = optionsMenu(activity);
        // Opening the picker fills its submenu from the stored categories.
        menu.performIdentifierAction(R.id.menu_category, 0);
        Menu picker = menu.findItem(R.id.menu_category).getSubMenu();
        // The picker holds one entry per stored category, and Work comes first.
        assertEquals(2, picker.size());
        assertEquals("Work", picker.getItem(0).getTitle().toString());
        // Nothing is checked yet, because lastCategoryName was cleared in setUp.
        assertFalse(picker.getItem(0).isChecked());

        ((MenuBuilder) picker).performItemAction(picker.getItem(1), 0);
        assertEquals("My Bank", AuthenticatorActivity.lastCategoryName);
        // Reopening the picker marks the picked category as checked.
        menu.performIdentifierAction(R.id.menu_category, 0);
        assertTrue(picker.getItem(1).isChecked());
    }

    @Test
    public void pickerWithoutCategoriesAsksToCreateOne() {
        // No seed, so there are no categories to pick.
        AuthenticatorActivity activity = openMain(null).get();
        Menu menu = optionsMenu(activity);
        menu.performIdentifierAction(R.id.menu_category, 0);
        idle();
        // The picker stays empty, and a toast asks for a category instead.
        assertEquals(0, menu.findItem(R.id.menu_category).getSubMenu().size());
        assertEquals(context.getString(R.string.create_category), ShadowToast.getTextOfLatestToast());
        // The main screen answers the picker's event with the category list.
        assertEquals(CategoryListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static List<String> idsOf(List<ShortcutInfo> shortcuts) {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts) {
            ids.add(shortcut.getId());
        }
        return ids;
    }

    @Test
    public void shortcutsOpenTheirCategory() throws Exception {
        seed();
        ActivityController<AuthenticatorActivity> main = openMain(null);
        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> published = shortcuts.getDynamicShortcuts();
        // One dynamic shortcut is published for each of the two categories.
        assertEquals(2, published.size());
        // The shortcut with rank 2 is taken as My Bank, whatever order the list comes back in; the
        // next line confirms the label.
        ShortcutInfo bank = published.get(0).getRank() == 2 ? published.get(0) : published.get(1);
        assertEquals("My Bank", bank.getShortLabel().toString());
        // The category name travels form-encoded in the query, with the space written as a plus.
        assertEquals("authplus://main?category=My+Bank", bank.getIntent().getDataString());
        // Back from deleting a category, the main screen publishes the shortcuts again.
        main.pause();
        clickAction(openEdit("Work").get(), R.id.category_edit_delete);
        main.resume();
        // Only the My Bank shortcut is left, with its id unchanged.
        assertEquals(List.of(bank.getId()), idsOf(shortcuts.getDynamicShortcuts()));

        // The launcher sends the shortcut's intent; the app's own filter picks StartupActivity.
        Intent launch = new Intent(bank.getIntent()).setPackage(context.getPackageName());
        // The target activity is found through the app's intent filters rather than named, so the
        // manifest entry is tested too.
        String target = context.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        launch.setClassName(context, target);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
        // StartupActivity must forward the shortcut's launch to the main screen.
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());
        openMain(next);

        assertEquals("My Bank", AuthenticatorActivity.lastCategoryName);
        // The main screen shows My Bank and reports the shortcut to the ShortcutManager as used.
        assertEquals(List.of(bank.getId()), shadowOf(shortcuts).getReportedShortcutsUsed());
    }
}
