/*
 * Exercises the encrypted account database through its public methods. The first test covers
 * creation, password checks on the file and on a copy of it, a failed open and a password change.
 * The second covers adding accounts, update by uid, deletion with tombstones and position closing,
 * reordering, and moving accounts into and out of a category. Each test builds AccountDb on the
 * Robolectric application context.
 */
package com.fenvovo.authenticatorplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.util.SparseArray;

import com.fenvovo.authenticatorplus.ui.DateTimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The encrypted account database, accounts, categories, tombstones. */
@RunWith(RobolectricTestRunner.class)
public class AccountDbTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // What the first-run wizard sets before the database is created.
        Preferences.setDbCreated(context, true);
    }

    private String dbPath() {
        // The database file lives under the context's database directory with this name;
        // canOpenDatabase and the copy both use this path.
        return context.getDatabasePath("databases").getPath();
    }

    @Test
    public void createsWithPasswordAndRefusesAWrongOne() throws Exception {
        AccountDb db = new AccountDb(context, "correct horse");
        db.addAccount("alice", "JBSWY3DPEHPK3PXP", null, AccountDb.AccountType.TOTP, 0,
                DateTimeUtils.currentTimestamp(), null, null);
        // A freshly created database reports schema version 5, and creation resets the created
        // flag set in setUp to false.
        assertEquals(5, db.database.getVersion());
        assertFalse(Preferences.isDbCreated(context));
        db.close();

        // canOpenDatabase takes only a password and a path, so it checks the key without an
        // AccountDb instance.
        assertTrue(AccountDb.canOpenDatabase("correct horse", dbPath()));
        assertFalse(AccountDb.canOpenDatabase("wrong", dbPath()));

        // The key check travels with a copy of the file (sync uploads copies).
        File copy = new File(context.getFilesDir(), "copy.db");
        FileUtils.copyFile(new File(dbPath()), copy);
        assertTrue(AccountDb.canOpenDatabase("correct horse", copy.getPath()));
        assertFalse(AccountDb.canOpenDatabase("wrong", copy.getPath()));

        try {
            // A wrong password makes the constructor throw; any exception type passes the test.
            new AccountDb(context, "wrong");
            fail("opened with a wrong password");
        } catch (Exception expected) {
        }
        AccountDb again = new AccountDb(context, "correct horse");
        assertTrue(again.accountExists("alice", null));

        // After changePassword the old password no longer opens the file, as the two assertions
        // after close show.
        again.changePassword("new password");
        again.close();
        assertTrue(AccountDb.canOpenDatabase("new password", dbPath()));
        assertFalse(AccountDb.canOpenDatabase("correct horse", dbPath()));
    }

    @Test
    public void addsUpdatesDeletesReordersAndKeepsTombstones() throws Exception {
        AccountDb db = new AccountDb(context, "pw");
        String ts = DateTimeUtils.currentTimestamp();
        db.addAccountFull("Google:alice", "AAAA", null, AccountDb.AccountType.TOTP, 0, null, ts, "Google", "Google:alice", "All Accounts");
        db.addAccountFull("bob", "BBBB", null, AccountDb.AccountType.HOTP, 0, null, ts, null, "bob", "All Accounts");
        db.addAccountFull("carol", "CCCC", null, AccountDb.AccountType.TOTP, 0, null, ts, null, "carol", "All Accounts");
        // A second "alice" under the same issuer gets a unique label without the issuer prefix.
        db.addAccountFull("Google:alice", "DDDD", null, AccountDb.AccountType.TOTP, 0, null, ts, "Google", "Google:alice", "All Accounts");
        // The stored name gained a numeric suffix, and the padded lookup still matches, so
        // accountExists ignores surrounding spaces.
        assertTrue(db.accountExists(" alice(1) ", "Google"));

        ArrayList<AccountDb.AccountItem> items = new ArrayList<>();
        // getAllAccounts fills the list in position order and returns the count: alice, bob,
        // carol, alice(1), with the issuer prefix split off the stored email.
        assertEquals(4, db.getAllAccounts(items));
        assertEquals("alice", items.get(0).email);
        assertEquals("alice(1)", items.get(3).email);
        String alice = items.get(0).uid, bob = items.get(1).uid, carol = items.get(2).uid, alice1 = items.get(3).uid;

        // Update in place by uid.
        db.addAccountFull("bobby", "BBBB", bob, AccountDb.AccountType.HOTP, 0, null, ts, null, "bobby", "All Accounts");
        assertEquals("bobby", db.getAccountDetails(bob).email);
        // Passing an existing uid updates that row in place; bob keeps position 1.
        assertEquals(1, db.getPositionByUid(bob));

        // Delete: a tombstone is written and the positions close up.
        db.deleteAccount(alice, ts);
        // The deleted row leaves exactly one tombstone, carrying the deleted account's uid, which
        // sync reads.
        ArrayList<ContentValues> deleted = AccountDb.getDeletedRows(db.database, null);
        assertEquals(1, deleted.size());
        assertEquals(alice, deleted.get(0).getAsString("uid"));
        // With alice at position 0 gone, bob, carol and alice(1) move from 1, 2, 3 to 0, 1, 2.
        assertEquals(0, db.getPositionByUid(bob));
        assertEquals(1, db.getPositionByUid(carol));
        assertEquals(2, db.getPositionByUid(alice1));

        // Reorder: new position -> uid.
        SparseArray<String> order = new SparseArray<>();
        order.put(0, alice1);
        order.put(1, carol);
        order.put(2, bob);
        // The SparseArray maps each new position to a uid; afterwards the list reads alice(1),
        // carol, bob.
        db.updatePositions(order);
        items.clear();
        db.getAllAccounts(items);
        assertEquals(alice1, items.get(0).uid);
        assertEquals(bob, items.get(2).uid);

        // Categories: create, move an account in, delete (the account goes back to All Accounts).
        db.saveCategory(-1, "Work", 0);
        assertTrue(db.categoryExists("Work"));
        ArrayList<AccountDb.CategoryItem> categories = db.getCategories(true);
        assertEquals("All Accounts", categories.get(0).name);
        assertEquals("Work", categories.get(1).name);
        HashMap<String, String> moves = new HashMap<>();
        moves.put(carol, "Work");
        // The map goes from account uid to target category name.
        db.updateCategories(moves);
        assertEquals("Work", db.getAccountRecord(carol).category);
        // Deletion needs the id, name and position exactly as getCategories reported them.
        db.deleteCategory(categories.get(1).id, "Work", categories.get(1).position);
        assertFalse(db.categoryExists("Work"));
        assertEquals("All Accounts", db.getAccountRecord(carol).category);

        // Every write touches the metadata timestamp that sync compares.
        assertNotNull(DateTimeUtils.parseTimestamp(db.getLastSyncTimestamp()));
        db.close();
    }
}
