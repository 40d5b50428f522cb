/*
 * Stores one-time-password accounts, their categories and deletion records in a SQLCipher
 * database, and reads, edits and syncs them. The constructor opens the file through
 * CipherMigrationHook and, inside one transaction, either builds the schema or upgrades it to user
 * version 5. Each write path ends by stamping the single metadata row through touchTimestamp.
 * Account deletions leave tombstones in the deleted table, and a trigger prunes them after 30
 * days. The static sync methods open a second database file, compare its stamp with a server stamp
 * and the last sync time, and pass its rows to AccountStore. The instance methods mergeRows and
 * replaceAll write such rows into this database.
 */
package com.fenvovo.authenticatorplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.crypto.EncryptionHelper;
import com.fenvovo.authenticatorplus.ui.DateTimeUtils;

import timber.log.Timber;

public class AccountDb {
    /**
     * Written into each accounts CREATE statement as the counter column's default, so rows
     * inserted without a counter start at 0, and incrementCounter raises the value from there.
     */
    public static final Integer DEFAULT_COUNTER = 0;
    /**
     * Base accounts layout: id, position, the label column named email, secret, counter, a type
     * code and a provider flag defaulting to 0. Later layouts keep these columns first and in this
     * order, which the SELECT * copy in migrateAccountsTable depends on.
     */
    private static final String CREATE_ACCOUNTS_TABLE =
            String.format("CREATE TABLE IF NOT EXISTS %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            " %s INTEGER," +
                            " %s TEXT NOT NULL," +
                            " %s TEXT NOT NULL, " +
                            " %s INTEGER DEFAULT %s," +
                            " %s INTEGER," +
                            " %s INTEGER DEFAULT %s)",
                    "accounts",
                    "_id",
                    "position",
                    "email",
                    "secret",
                    "counter",
                    DEFAULT_COUNTER,
                    "type",
                    "provider",
                    0);                                        // Default not provider
    /**
     * Version-4 layout: the base columns plus required timestamp and uid text columns appended
     * last. migrateAccountsTable creates it and fills the two new columns in its INSERT ... SELECT
     * *, so the leading columns must match the old table in number and order.
     */
    private static final String CREATE_ACCOUNTS_V4_TABLE =
            String.format("CREATE TABLE IF NOT EXISTS %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            " %s INTEGER," +
                            " %s TEXT NOT NULL," +
                            " %s TEXT NOT NULL, " +
                            " %s INTEGER DEFAULT %s," +
                            " %s INTEGER," +
                            " %s INTEGER DEFAULT %s," +
                            " %s TEXT NOT NULL," +
                            " %s TEXT NOT NULL)",
                    "accounts",
                    "_id",
                    "position",
                    "email",
                    "secret",
                    "counter",
                    DEFAULT_COUNTER,
                    "type",
                    "provider",
                    0,                                        // Default not provider
                    "timestamp",
                    "uid");
    /**
     * Layout used for new databases at user version 5. It adds nullable issuer and original_name
     * columns and a required category that defaults to the literal All Accounts, the same name
     * that getCategories and saveCategory treat as the built-in category.
     */
    private static final String CREATE_ACCOUNTS_V5_TABLE =
            String.format("CREATE TABLE IF NOT EXISTS %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            " %s INTEGER," +
                            " %s TEXT NOT NULL," +
                            " %s TEXT NOT NULL, " +
                            " %s INTEGER DEFAULT %s," +
                            " %s INTEGER," +
                            " %s INTEGER DEFAULT %s," +
                            " %s TEXT NOT NULL," +
                            " %s TEXT NOT NULL," +
                            " %s TEXT," +
                            " %s TEXT," +
                            " %s TEXT NOT NULL DEFAULT '%s')",
                    "accounts",
                    "_id",
                    "position",
                    "email",
                    "secret",
                    "counter",
                    DEFAULT_COUNTER,
                    "type",
                    "provider",
                    0,                                        // Default not provider
                    "timestamp",
                    "uid",
                    "issuer",
                    "original_name",
                    "category",
                    "All Accounts");
    /**
     * Categories are keyed by _id only and name carries no uniqueness constraint, so mergeRows and
     * categoryExists look categories up by name themselves. Locale.ENGLISH keeps the %d default in
     * ASCII digits whatever the device locale is.
     */
    private static final String CREATE_CATEGORY_TABLE =
            String.format(Locale.ENGLISH,
                    "CREATE TABLE IF NOT EXISTS %s (" +
                            "%s TEXT NOT NULL," +
                            " %s INTEGER PRIMARY KEY, " +
                            " %s INTEGER DEFAULT %d," +
                            " %s TEXT NOT NULL)",
                    "category",
                    "name",
                    "_id",
                    "position",
                    0,
                    "timestamp");
    /**
     * Adds the nullable issuer column to an accounts table that predates it, during the legacy
     * path of createSchema.
     */
    private static final String ADD_ISSUER_COLUMN =
            String.format("ALTER TABLE %s ADD COLUMN %s TEXT",
                    "accounts",
                    "issuer",
                    "");
    private static final String ADD_ORIGINAL_NAME_COLUMN =
            String.format("ALTER TABLE %s ADD COLUMN %s TEXT",
                    "accounts",
                    "original_name",
                    "");
    /**
     * SQLite requires a non-null default when a NOT NULL column is added to an existing table, and
     * this default also gives every existing row the built-in category.
     */
    private static final String ADD_CATEGORY_COLUMN =
            String.format("ALTER TABLE %s ADD COLUMN %s TEXT NOT NULL DEFAULT '%s'",
                    "accounts",
                    "category",
                    "All Accounts");

    /**
     * One-row table whose timestamp records the last change. setMetadataTimestamp updates _id 1
     * and readTimestamp reads the first row, so exactly one row is expected.
     */
    private static final String CREATE_METADATA_TABLE =
            String.format("CREATE TABLE IF NOT EXISTS %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            " %s TEXT NOT NULL)",
                    "metadata",
                    "_id",
                    "timestamp");
    /**
     * Because this is a static final field, the timestamp is formatted once when the class is
     * initialized, not when the statement runs. As the first insert into an empty table, the row
     * gets _id 1, which setMetadataTimestamp targets.
     */
    private static final String INSERT_METADATA_ROW =
            String.format("INSERT INTO %s ('%s') VALUES ('%s')", "metadata",
                    "timestamp", DateTimeUtils.currentTimestamp());
    /**
     * Tombstones hold the uid of a deleted account and when it was deleted. mergeRows checks them
     * through isDeleted, so an incoming row for an account removed here is not inserted again.
     */
    private static final String CREATE_DELETED_TABLE =
            String.format("CREATE TABLE IF NOT EXISTS %s ("
                            + "%s TEXT NOT NULL, "
                            + "%s TEXT NOT NULL)",
                    "deleted",
                    "uid",
                    "timestamp");
    /**
     * Single-column timestamp table, created alongside the others on both the new and the legacy
     * schema paths.
     */
    private static final String CREATE_TRIAL_TABLE =
            String.format("CREATE TABLE IF NOT EXISTS %s ("
                            + "%s TEXT NOT NULL)",
                    "trial",
                    "timestamp");

    /**
     * Holds one device-id value in a column literally named DEVID_COLUMN.
     */
    private static final String CREATE_SECURID_TABLE =
            String.format("CREATE TABLE IF NOT EXISTS %s "
                            + " (%s TEXT NOT NULL)",
                    "securid",
                    "DEVID_COLUMN");
    /**
     * As with INSERT_METADATA_ROW, the value from AppUtils.getDeviceId() is fixed into this SQL
     * text when the class is initialized.
     */
    private static final String INSERT_SECURID_ROW =
            String.format("INSERT INTO %s ('%s') VALUES ('%s')",
                    "securid",
                    "DEVID_COLUMN", AppUtils.getDeviceId());
    /**
     * After each insert into deleted, removes tombstones whose timestamp date is more than 30 days
     * before today. For example, on day D a row dated D-31 is removed and one dated D-30 is kept.
     * DATE() compares calendar dates only, so the time of day plays no part.
     */
    private static final String CREATE_DELETE_TRIGGER =
            String.format("CREATE TRIGGER DELETE_OLD_DELETED_ROWS AFTER INSERT ON %s "
                            + "FOR EACH ROW "
                            + "BEGIN "
                            + "DELETE FROM %s WHERE "
                            + "DATE(%s) < DATE('now', '-30 days'); END",
                    "deleted", "deleted", "timestamp");

    /**
     * The same pruning as the trigger, run directly: when upgrading from version 4 or below,
     * before the trigger is created, and in mergeRows after incoming tombstones have been applied.
     */
    private static final String DELETE_OLD_DELETED_SQL = String.format("DELETE FROM %s " +
                    "WHERE DATE(%s) < DATE('now', '-30 days')",
            "deleted", "timestamp");
    /**
     * Open handle shared by all instance methods. The constructor assigns it before calling
     * createSchema or upgradeSchema, which use it instead of taking a parameter.
     */
    SQLiteDatabase database;
    private Context context;

    /**
     * Opens or creates the database with the given password, then migrates its schema. User
     * version 0 goes to createSchema, any other version except 5 goes to upgradeSchema, and 5
     * needs nothing. The schema work and setVersion share one transaction, so a failure rolls back
     * both and the next open retries from the same version.
     */
    public AccountDb(Context context, String password) throws Exception {
        this.context = context;
        // The preference value becomes isFirstRun. When true, createSchema builds the full
        // version-5 schema; otherwise it brings an existing unversioned accounts table up to date.
        boolean isFirstRun = Preferences.isDbCreated(context);
        final SQLiteDatabase db;
        try {
            db = openDatabase(context, password, isFirstRun);
        } catch (AccountDbException e) {
            // Only AccountDbException is caught here. openDatabase declares plain Exception and
            // wraps SQLite failures in Exception, so those propagate to the caller unchanged.
            throw new Exception();
        }
        this.database = db;
        if (db != null) {
            final int oldVersion = db.getVersion();
            Timber.d("isFirstRun " + isFirstRun + " version " + oldVersion + " DATABASE_VERSION 5");
            if (oldVersion != 5) {
                db.beginTransaction();
                try {
                    if (oldVersion == 0) {
                        createSchema(isFirstRun);
                    } else {
                        upgradeSchema(oldVersion, 5);
                    }
                    // Setting version 5 inside the transaction ties it to the schema changes; if
                    // any statement throws, endTransaction rolls back both.
                    db.setVersion(5);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Handles a database at user version 0 in two ways. On a first run it creates every table, the
     * metadata and device-id rows and the pruning trigger, then resets the preference so later
     * opens take the other branch. Otherwise the accounts table already exists: it is rebuilt in
     * the version-4 layout if it lacks a timestamp column, the newer columns and tables are added,
     * uids are filled in, issuers are split from labels, and the metadata stamp is refreshed.
     */
    private void createSchema(boolean isFirstRun) {
        if (isFirstRun) {
            database.execSQL(CREATE_ACCOUNTS_V5_TABLE);
            database.execSQL(CREATE_METADATA_TABLE);
            database.execSQL(INSERT_METADATA_ROW);
            database.execSQL(CREATE_DELETED_TABLE);
            database.execSQL(CREATE_TRIAL_TABLE);
            database.execSQL(CREATE_CATEGORY_TABLE);
            database.execSQL(CREATE_SECURID_TABLE);
            database.execSQL(INSERT_SECURID_ROW);
            database.execSQL(CREATE_DELETE_TRIGGER);
            Preferences.setDbCreated(context, false);
        } else {
            // getColumnNames lower-cases every name, so comparing with the lower-cased literal
            // matches however the column was cased when created.
            if (!getAccountColumns().contains("timestamp".toLowerCase(Locale.US))) {
                migrateAccountsTable(database);
            }
            database.execSQL(ADD_ISSUER_COLUMN);
            database.execSQL(ADD_ORIGINAL_NAME_COLUMN);
            database.execSQL(ADD_CATEGORY_COLUMN);
            database.execSQL(CREATE_CATEGORY_TABLE);
            database.execSQL(CREATE_SECURID_TABLE);
            database.execSQL(INSERT_SECURID_ROW);
            database.execSQL(CREATE_DELETED_TABLE);
            database.execSQL(CREATE_DELETE_TRIGGER);
            // Must run before fillMissingIssuers, which writes its changes back with WHERE uid = ?
            // and so needs every row to carry its own uid.
            fillMissingUids(database);
            fillMissingIssuers(database);
            database.execSQL(CREATE_TRIAL_TABLE);
            touchTimestamp(database);
        }
    }

    /**
     * Applies every step from oldVersion onward by falling through the cases: from 2 it adds
     * category support, from 3 the device-id table and row, and from 4 it prunes old tombstones
     * and installs the trigger. For example, oldVersion 3 runs the securid statements and then the
     * version-4 statements. Version 1 and any other value match no case and only refresh the
     * metadata stamp.
     */
    private void upgradeSchema(int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 2:
                database.execSQL(ADD_CATEGORY_COLUMN);
                database.execSQL(CREATE_CATEGORY_TABLE);
            case 3:    // fall through
                database.execSQL(CREATE_SECURID_TABLE);
                database.execSQL(INSERT_SECURID_ROW);
            case 4:    // fall through
                database.execSQL(DELETE_OLD_DELETED_SQL);
                database.execSQL(CREATE_DELETE_TRIGGER);
                break;
            default:
                break;
        }
        touchTimestamp(database);
    }

    /**
     * Gives each accounts row whose uid is NULL or empty a fresh random UUID. It updates by _id,
     * because the uid cannot identify those rows.
     */
    private void fillMissingUids(SQLiteDatabase db) {
        Cursor c = db.query("accounts", new String[]{"_id",
                "uid"}, null, null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                String currentUid = c.getString(c
                        .getColumnIndex("uid"));
                if (TextUtils.isEmpty(currentUid)) {
                    int accountId = c.getInt(c
                            .getColumnIndex("_id"));
                    String uid = UUID.randomUUID().toString();
                    ContentValues values = new ContentValues();
                    values.put("uid", uid);
                    db.update("accounts", values, "_id= ?", new String[]{String.valueOf(accountId)});
                }
            } while (c.moveToNext());
        }
        closeCursor(c);
    }

    /**
     * Splits a recognised issuer prefix off each stored label. On a match, issuer gets the prefix
     * name, email gets the trimmed remainder, and original_name keeps the full label as it was.
     * Labels that parseIssuerFromLabel does not recognise are left untouched. Rows are matched by
     * uid, so fillMissingUids must have run first.
     */
    private void fillMissingIssuers(SQLiteDatabase db) {
        Cursor c = db.query("accounts", new String[]{
                        "email",
                        "uid"}, null, null, null,
                null, null, null);
        if (c.moveToFirst()) {
            do {
                String email = c
                        .getString(c
                                .getColumnIndex("email"));
                if (!TextUtils.isEmpty(email)) {
                    Pair<String, String> pair = parseIssuerFromLabel(email);
                    if (pair != null) {
                        String currentUid = c
                                .getString(c
                                        .getColumnIndex("uid"));
                        ContentValues values = new ContentValues();
                        values.put("issuer", pair.first);
                        values.put("email", pair.second);
                        values.put("original_name", email);
                        db.update("accounts", values, "uid" + "= ?",
                                new String[]{currentUid});
                    }
                }
            } while (c.moveToNext());
        }
        closeCursor(c);
    }

    /**
     * Rebuilds the accounts table in the version-4 layout. It renames the table aside, creates the
     * new one, copies every old row with SELECT * followed by the current datetime() and a uid
     * value, then drops the renamed copy. SELECT * only lines up when the old table has exactly
     * the seven base columns in schema order. The metadata row and the deleted table are created
     * here as part of the same step.
     */
    private void migrateAccountsTable(SQLiteDatabase db) {
        db.execSQL(String.format("ALTER TABLE %s RENAME TO %s",
                "accounts", "accounts_temp"));
        db.execSQL(CREATE_ACCOUNTS_V4_TABLE);
        db.execSQL(String.format("INSERT INTO %s SELECT *, datetime(), '%s' FROM %s;",
                "accounts", UUID.randomUUID().toString(),
                "accounts_temp"));
        db.execSQL(String.format("DROP TABLE %s", "accounts_temp"));
        db.execSQL(CREATE_METADATA_TABLE);
        db.execSQL(INSERT_METADATA_ROW);
        db.execSQL(CREATE_DELETED_TABLE);
    }

    private static void noop(SQLiteDatabase database) {
    }

    /**
     * Opens the file at dbPath read-write with the password, closes it again, and returns true
     * only if the open succeeded. An open failure that SQLCipher reports as SQLiteException yields
     * false, and errors while closing are ignored.
     */
    public static boolean canOpenDatabase(String password, String dbPath) {
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbPath, password, null, SQLiteDatabase.OPEN_READWRITE);
            result = true;
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            try {
                if (db != null && db.isOpen()) {
                    db.close();
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Resolves the app's database path for the name databases, creates the parent directories when
     * the file does not exist yet, and opens or creates it with CipherMigrationHook attached. The
     * hook runs after the key is applied. Failures of type android.database.sqlite.SQLiteException
     * are wrapped in a plain Exception that keeps the cause.
     */
    private SQLiteDatabase openDatabase(Context context, String password,
                                        boolean isFirstRun) throws Exception {
        final String dbPath = context.getDatabasePath("databases").getPath();

        final File dbFile = new File(dbPath);
        if (!dbFile.exists()) {
            dbFile.getParentFile().mkdirs();
        }
        SQLiteDatabaseHook hook = new CipherMigrationHook(password, isFirstRun, context);

        try {
            if (DebugFlags.ENABLED)
                Timber.d("dbPath %s", dbPath);
            return SQLiteDatabase.openOrCreateDatabase(dbPath, password, null, hook);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new Exception("Failed to open AccountDb database in three tries.",
                    e);
        }
    }

    /**
     * Closes the shared handle; the instance methods all use this handle, so none of them can run
     * afterwards.
     */
    public void close() {
        database.close();
    }


    static Collection<String> getColumnNames(SQLiteDatabase db, String tableName) {
        final Cursor c = db.rawQuery(String.format("PRAGMA table_info(%s)", tableName),
                new String[0]);
        Collection<String> result = new ArrayList<String>();
        try {
            if (c != null) {
                int nameIndex = c.getColumnIndexOrThrow("name");
                while (c.moveToNext()) {
                    result.add(c.getString(nameIndex).toLowerCase(Locale.US));
                }
            }
        } finally {
            closeCursor(c);
        }
        return result;
    }

    private Collection<String> getAccountColumns() {
        return getColumnNames(database, "accounts");
    }

    /**
     * Deletes every account row unless the app-recovery preference is set. In that case it deletes
     * nothing and clears the flag, so only a later call deletes. Returns true either way, and
     * writes no tombstones and no metadata stamp.
     */
    public boolean deleteAll() {
        if (!Preferences.isAppRecovery(context)) {
            database.delete("accounts", null, null);
        } else {
            Preferences.setAppRecovery(context, false);
        }
        return true;
    }

    /**
     * True when at least one row has BNET's type code, 2. The code is passed in string form
     * because selection arguments are strings.
     */
    public boolean hasBnetAccounts() {
        Cursor c = database.query("accounts", null, "type" + "= ?",
                new String[]{AccountType.BNET.code.toString()}, null,
                null, null);
        try {
            return !cursorIsEmpty(c);
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Same check as hasBnetAccounts, for HOTP's code, 1.
     */
    public boolean hasHotpAccounts() {
        Cursor c = database.query("accounts", null, "type" + "= ?",
                new String[]{AccountType.HOTP.code.toString()}, null,
                null, null);
        try {
            return !cursorIsEmpty(c);
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Normalises both inputs before the lookup: it trims them and, when an issuer is given,
     * removes a leading "issuer:" from the email. Example: email " Acme:bob " and issuer "Acme"
     * trim to "Acme:bob" and "Acme", the prefix is cut to leave "bob", and rows with email bob and
     * issuer Acme are sought. The prefix match is case-sensitive, and the colon must follow the
     * issuer directly.
     */
    public boolean accountExists(String email, String issuer) {
        if (AppUtils.isNotEmpty(email)) {
            email = email.trim();
        }
        if (AppUtils.isNotEmpty(issuer)) {
            issuer = issuer.trim();
        }
        // With a null issuer this text is "null:", but the isNotEmpty check on the next line keeps
        // it from being applied.
        String issuerAppend = issuer + ":";
        if (AppUtils.isNotEmpty(issuer) && email.startsWith(issuerAppend)) {
            email = email.substring(issuerAppend.length());
        }
        Cursor c = queryAccountsByEmailAndIssuer(email, issuer);
        try {
            return !cursorIsEmpty(c);
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Secret of the row with this uid, or null when no such row exists.
     */
    public String getSecretByUid(String uid) {
        Cursor c = queryAccountByUid(uid);
        try {
            if (cursorIsEmpty(c)) {
                return null;
            }
            c.moveToFirst();
            return c.getString(c.getColumnIndex("secret"));
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Tries original_name first and falls back to email. Within each lookup only the first
     * matching row counts, so duplicate labels resolve to whichever row SQLite returns first. Both
     * cursors are opened up front and both are closed in the finally block. Returns null when
     * neither lookup matches.
     */
    public String getSecretForLabel(String label) {
        Cursor original = queryAccountsByOriginalName(label);
        Cursor email = queryAccountsByEmail(label);
        try {
            if (!cursorIsEmpty(original)) {
                original.moveToFirst();
                return original.getString(original.getColumnIndex("secret"));
            }
            if (cursorIsEmpty(email)) {
                return null;
            }
            email.moveToFirst();
            return email.getString(email.getColumnIndex("secret"));
        } finally {
            closeCursor(original);
            closeCursor(email);
        }
    }

    /**
     * Builds an HMAC-SHA1 function for HotpCalculator, keyed with the Base32-decoded secret. The
     * returned function reuses one Mac instance, and doFinal resets it after each call, so
     * successive inputs are independent; a Mac instance is not meant for use by several threads at
     * once. Decoding, algorithm and key errors are logged and produce null, so callers must check
     * for null.
     */
    static HotpCalculator.MacFunction createMacFunction(String secret) {
        try {
            byte[] keyBytes = decodeSecret(secret);
            final Mac mac = Mac.getInstance("HMACSHA1");
            mac.init(new SecretKeySpec(keyBytes, ""));
            return new HotpCalculator.MacFunction() {
                @Override
                public byte[] apply(byte[] input) {
                    return mac.doFinal(input);
                }
            };
        } catch (Base32.DecodingException e) {
            Timber.e(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e.getMessage());
        } catch (InvalidKeyException e) {
            Timber.e(e.getMessage());
        }
        return null;
    }

    private static byte[] decodeSecret(String secret) throws Base32.DecodingException {
        return Base32.decode(secret);
    }

    /**
     * Counter of the row with this uid, or null when no such row exists.
     */
    public Integer getCounterByUid(String uid) {
        Cursor c = queryAccountByUid(uid);
        try {
            if (cursorIsEmpty(c)) {
                return null;
            }
            c.moveToFirst();
            return c.getInt(c
                    .getColumnIndex("counter"));
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Same lookup order as getSecretForLabel: original_name first, then email, with null when
     * neither matches.
     */
    public Integer getCounterForLabel(String label) {
        Cursor original = queryAccountsByOriginalName(label);
        Cursor email = queryAccountsByEmail(label);
        try {
            if (!cursorIsEmpty(original)) {
                original.moveToFirst();
                return original
                        .getInt(original
                                .getColumnIndex("counter"));
            }
            if (cursorIsEmpty(email)) {
                return null;
            }
            email.moveToFirst();
            return email.getInt(email
                    .getColumnIndex("counter"));
        } finally {
            closeCursor(original);
            closeCursor(email);
        }
    }

    /**
     * Reads the counter, adds one, writes it back by uid and restamps metadata; for example, 41
     * becomes 42. The uid must exist: getCounterByUid returns null otherwise, and unboxing null
     * into int throws NullPointerException.
     */
    void incrementCounter(String uid) {
        int counter = getCounterByUid(uid);

        ++counter;
        ContentValues values = new ContentValues();
        values.put("counter", counter);
        database.update("accounts", values, "uid" + "= ?",
                new String[]{uid});
        touchTimestamp(database);
    }

    /**
     * Fills an AccountRecord from the uid's row. When no row exists, the record is still returned,
     * with null strings and zero ints. The type comes from fromCode, which gives null for codes
     * outside 0 to 4.
     */
    public AccountRecord getAccountRecord(String uid) {
        AccountRecord item = new AccountRecord();
        Cursor c = queryAccountByUid(uid);
        try {
            if (!cursorIsEmpty(c)) {
                c.moveToFirst();
                item.uid = c.getString(c.getColumnIndex("uid"));
                item.id = c.getInt(c.getColumnIndex("_id"));
                item.position = c.getInt(c.getColumnIndex("position"));
                item.type = AccountType.fromCode(c.getInt(c.getColumnIndex("type")));
                item.issuer = c.getString(c.getColumnIndex("issuer"));
                item.email = c.getString(c.getColumnIndex("email"));
                item.category = c.getString(c.getColumnIndex("category"));
            }
        } finally {
            closeCursor(c);
        }
        return item;
    }

    /**
     * Same contract as getAccountRecord, but carries the secret, counter and original name instead
     * of the id and position.
     */
    public AccountDetails getAccountDetails(String uid) {
        AccountDetails details = new AccountDetails();
        Cursor c = queryAccountByUid(uid);
        try {
            if (!cursorIsEmpty(c)) {
                c.moveToFirst();
                details.type = AccountType
                        .fromCode(c.getInt(c
                                .getColumnIndex("type")));
                details.issuer = c.getString(c
                        .getColumnIndex("issuer"));
                details.counter = c.getInt(c
                        .getColumnIndex("counter"));
                details.secret = c.getString(c
                        .getColumnIndex("secret"));
                details.originalName = c
                        .getString(c
                                .getColumnIndex("original_name"));
                details.email = c.getString(c
                        .getColumnIndex("email"));
                details.uid = c.getString(c
                        .getColumnIndex("uid"));
                details.category = c.getString(c
                        .getColumnIndex("category"));
            }
        } finally {
            closeCursor(c);
        }
        return details;
    }

    /**
     * Account type of the uid's row, or null when the row is missing or its code is unknown.
     */
    public AccountType getTypeByUid(String uid) {
        Cursor c = queryAccountByUid(uid);
        try {
            if (cursorIsEmpty(c)) {
                return null;
            }
            c.moveToFirst();
            return AccountType
                    .fromCode(c.getInt(c
                            .getColumnIndex("type")));
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Type lookup with the same original_name-then-email order as getSecretForLabel.
     */
    public AccountType getTypeForLabel(String label) {
        Cursor original = queryAccountsByOriginalName(label);
        Cursor email = queryAccountsByEmail(label);
        try {
            if (!cursorIsEmpty(original)) {
                original.moveToFirst();
                return AccountType.fromCode(original.getInt(original
                        .getColumnIndex("type")));
            }
            if (cursorIsEmpty(email)) {
                return null;
            }
            email.moveToFirst();
            return AccountType.fromCode(email.getInt(email
                    .getColumnIndex("type")));
        } finally {
            closeCursor(original);
            closeCursor(email);
        }
    }

    /**
     * Returns -1 for a missing uid. deleteAccount reads the position before deleting, and it only
     * renumbers when a row was actually removed.
     */
    public int getPositionByUid(String uid) {
        Cursor c = queryAccountByUid(uid);
        try {
            if (cursorIsEmpty(c)) {
                return -1;
            }
            c.moveToFirst();
            return c.getInt(c
                    .getColumnIndex("position"));
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Decides from stored data. A provider flag of 1 answers true at once. Otherwise the
     * original_name, or the email when original_name is empty, is lower-cased and checked for
     * either of two fixed mail-domain substrings. The last test is an exact, case-sensitive match
     * of the unlowered name against one fixed label. An unknown uid gives false.
     */
    public boolean isGoogleAccount(String uid) {
        Cursor c = queryAccountByUid(uid);
        try {
            if (cursorIsEmpty(c)) return false;
            c.moveToFirst();
            boolean provider = (c.getInt(c.getColumnIndex("provider")) == 1);
            if (provider) return true;
            String email = c.getString(c.getColumnIndex("original_name"));
            if (TextUtils.isEmpty(email)) {
                email = c.getString(c.getColumnIndex("email"));
            }
            String lowerEmail = email.toLowerCase(Locale.US);
            return (lowerEmail.contains("@gmail.com") || lowerEmail.contains("@google.com")
                    || email.equals("Google Internal 2Factor"));
        } finally {
            closeCursor(c);
        }
    }

    /**
     * The id is an int, so concatenating it into the clause cannot bring in quotes. Callers use it
     * where no selection arguments are passed.
     */
    private static String idWhereClause(int id) {
        return "_id" + " = " + id;
    }

    /**
     * Removes the account with this uid. Only when a row was actually deleted does it record a
     * tombstone with the given timestamp, close the position gap and restamp metadata. The
     * position is read first because the row is gone after the delete. Inserting the tombstone
     * fires the trigger, which prunes tombstones older than 30 days. An unknown uid changes
     * nothing.
     */
    public void deleteAccount(String uid, String timestamp) {
        Cursor allDeleted =
                database.query("deleted", null, null, null, null, null, null, null);
        allDeleted.close();

        int position = getPositionByUid(uid);

        if (database.delete("accounts", "uid" + "= ?",
                new String[]{uid}) > 0) {
            ContentValues v = new ContentValues();
            v.put("uid", uid);
            v.put("timestamp", timestamp);
            database.insert("deleted", null, v);
            // Example: positions 0, 1, 2, 3 with the account at 1 removed leave 0, 2, 3, and
            // renumbering from cursor index 1 rewrites them to 0, 1, 2.
            renumberPositions(position);
            // Update timestamp to indicate database has changed.
            touchTimestamp(database);
        }
    }

    /**
     * Calls deleteAccount once per uid, each call with its own renumbering and restamp. No
     * transaction encloses the loop, so a failure part way keeps the deletions already made.
     */
    public void deleteAccounts(ArrayList<String> uids, String timestamp) {
        for (String uid : uids) {
            deleteAccount(uid, timestamp);
        }
    }

    /**
     * Short form of addAccountFull: provider stays unset, so the column default 0 applies on
     * insert, and the account goes into the built-in All Accounts category.
     */
    public void addAccount(String originalName, String secret, String currentUid,
                           AccountType type, Integer counter, String creationTime,
                           String parsedSecretIssuer, String parsedAccountName) {
        addAccountFull(originalName, secret, currentUid, type, counter, null, creationTime, parsedSecretIssuer, parsedAccountName, "All Accounts");
    }

    /**
     * Inserts a new account or, when currentUid is non-empty, overwrites the row with that uid.
     * The stored email is originalName with a leading "issuer:" removed, so "Acme:bob" with issuer
     * Acme stores bob, while parsedAccountName goes to original_name. type is stored by ordinal,
     * which equals its code for every AccountType. provider is written only when non-null. Updates
     * keep the existing position and uid, and inserts assign both. Every path restamps metadata.
     */
    public void addAccountFull(String originalName, String secret, String currentUid,
                               AccountType type, Integer counter, Boolean provider,
                               String creationTime, String parsedSecretIssuer, String parsedAccountName,
                               String category) {
        ContentValues values = new ContentValues();
        if (TextUtils.isEmpty(originalName)) {
            originalName = "";
        }
        if (TextUtils.isEmpty(parsedSecretIssuer)) {
            values.put("email", originalName);
        } else {
            // Strip the "<issuer>:" prefix from the name.
            if (originalName.contains(parsedSecretIssuer + ":")) {
                values.put("email",
                        originalName.substring((parsedSecretIssuer + ":").length()));
            }
            // Keep the name as it is when it has no issuer prefix.
            else {
                values.put("email", originalName);
            }
        }
        values.put("secret", secret);
        values.put("type", type.ordinal());
        values.put("counter", counter);
        values.put("timestamp", creationTime);
        values.put("issuer", parsedSecretIssuer);
        values.put("original_name", parsedAccountName);
        values.put("category", category);
        if (provider != null)
            values.put("provider", provider ? 1 : 0);
        if (!TextUtils.isEmpty(currentUid)) {
            int updated = database.update("accounts", values, "uid" + "= ?",
                    new String[]{currentUid});
            Timber.d("updated %s", updated);
        } else {
            // Make the name unique if the account already exists.
            if (accountExists(originalName, parsedSecretIssuer)) {
                // The duplicate check uses the stripped email and the issuer. On a clash,
                // makeUniqueLabel appends (1), (2) and so on to the stripped email until the pair
                // is unused; for example, bob becomes bob(1) when bob already exists under Acme.
                originalName = makeUniqueLabel(values.getAsString("email"), parsedSecretIssuer, false);
                values.put("email", originalName);
            }
            // Add at the last
            int position = (int) DatabaseUtils.queryNumEntries(database, "accounts");
            // Using the row count as the position places the new row after 0 to n-1; for example,
            // three existing rows give position 3. This relies on positions being kept dense by
            // renumberPositions.
            values.put("position", position);
            String uid = UUID.randomUUID().toString();
            values.put("uid", uid);
            long insertedRow = database.insert("accounts", null, values);
            Timber.d("insertedRow %s", insertedRow);
        }
        // Update timestamp to indicate database has changed.
        touchTimestamp(database);
    }

    /**
     * Produces baseName plus a numbered suffix that no account with this issuer uses yet. An
     * existing "(Imported n)" tail is cut off first, starting one character before "Imported " so
     * the parenthesis goes too. Example with appendImported: "bob(Imported 1)" becomes "bob", then
     * "bob(Imported 1)", "bob(Imported 2)" and so on are tried until accountExists is false. i
     * rises on every try, and the loop ends only when an unused label is found.
     */
    public String makeUniqueLabel(String baseName, String issuer, boolean appendImported) {
        // Loop until the current label is unique.
        int i = 1;
        while (true) {
            int startImported = baseName.indexOf("Imported ");
            if (startImported != -1) {
                baseName = baseName.substring(0, startImported - 1);
            }
            String newLabel = "";
            // Try label name with the following suffixes.
            if (appendImported) {
                newLabel = baseName + "(Imported " + i++ + ")";
            } else {
                newLabel = baseName + "(" + i++ + ")";
            }

            // Return if label is unique.
            if (!accountExists(newLabel, issuer)) {
                return newLabel;
            }
        }
    }

    /**
     * Writes the stamp into the metadata row with _id 1. If that row is missing, the update
     * affects no rows and raises no error. The database is a parameter so the same call works on
     * any open handle.
     */
    public void setMetadataTimestamp(String timestamp, SQLiteDatabase db) {
        ContentValues v = new ContentValues();
        v.put("timestamp", timestamp);
        db.update("metadata", v, idWhereClause(1), null);
    }

    /**
     * Stamps metadata with the current time and returns that same string; mergeRows passes it back
     * to its caller as the merged modification time.
     */
    public String touchTimestamp(SQLiteDatabase db) {
        String now = DateTimeUtils.currentTimestamp();
        setMetadataTimestamp(now, db);
        return now;
    }

    /**
     * Keys of the sparse array are the new positions and values are the uids; for example, {0 to
     * uidB, 1 to uidA} swaps two accounts. All updates and the restamp run in one transaction, so
     * a failure leaves every position as it was.
     */
    public void updatePositions(SparseArray<String> updatedPositions) {
        database.beginTransaction();
        try {
            for (int i = 0; i < updatedPositions.size(); i++) {
                ContentValues values = new ContentValues();
                int slot = updatedPositions.keyAt(i);
                String uid = updatedPositions.get(slot);
                Timber.d("uid " + uid + " newpos " + slot);
                values.put("position", slot);
                int updated = database.update("accounts", values, "uid" + "= ?",
                        new String[]{uid});
                Timber.d("updated %s", updated);
            }
            // Update timestamp to indicate database has changed.
            touchTimestamp(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Starts with a placeholder pair that has a null issuer, then adds one (issuer, email) pair
     * per account in position order. The array therefore always has count + 1 entries, and just
     * the placeholder when there are no accounts.
     */
    public Pair<String, String>[] getIssuerEmailPairs() {
        Cursor c = queryAccountsByPosition();
        ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        pairs.add(new Pair<String, String>(null, "Select an account"));
        try {
            if (cursorIsEmpty(c)) {
                return pairs.toArray(new Pair[1]);
            }
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                pairs.add(new Pair<String, String>(c.getString(c
                        .getColumnIndex("issuer")), c.getString(c
                        .getColumnIndex("email"))));
            }
            return pairs.toArray(new Pair[c.getCount() + 1]);
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Distinct non-empty issuers in account position order, followed by the localized
     * logo_not_listed string. With no accounts the result is an empty array, without that trailing
     * entry.
     */
    public String[] getIssuers() {
        Cursor c = queryAccountsByPosition();
        ArrayList<String> issuers = new ArrayList<String>();
        try {
            if (cursorIsEmpty(c)) {
                return issuers.toArray(new String[issuers.size()]);
            }
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                String issuer = c
                        .getString(c
                                .getColumnIndex("issuer"));
                if (AppUtils.isNotEmpty(issuer) && !issuers.contains(issuer)) {
                    issuers.add(issuer);
                }
            }
            issuers.add(context.getString(R.string.logo_not_listed));
            return issuers.toArray(new String[issuers.size()]);
        } finally {
            closeCursor(c);
        }
    }

    /**
     * True when a category whose name equals the trimmed argument exists. The comparison is exact
     * and case-sensitive, and a null name throws from trim.
     */
    protected boolean categoryExists(String categoryName) {
        if (AppUtils.isNotEmpty(categoryName)) {
            categoryName.trim();
        }
        Cursor c = null;
        try {
            c = database.query("category", null, "name" + "= ? "
                    , new String[]{categoryName.trim()}, null, null, null);
            return !cursorIsEmpty(c);
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Stored categories in position order. With includeAll they are preceded by a synthetic All
     * Accounts entry with id -1 and position 0, which exists only in this list and not in the
     * table.
     */
    protected ArrayList<CategoryItem> getCategories(boolean includeAll) {
        ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();

        if (includeAll) {
            CategoryItem allItems = new CategoryItem();
            allItems.name = "All Accounts";
            allItems.id = -1;
            allItems.position = 0;

            items.add(allItems);
        }
        Cursor c = null;
        try {
            c = database.query("category", null, null, null, null, null, "position", null);
            if (cursorIsEmpty(c)) {
                return items;
            }
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                CategoryItem item = new CategoryItem();
                item.name = c.getString(c.getColumnIndex("name"));
                item.id = c.getInt(c.getColumnIndex("_id"));
                item.position = c.getInt(c.getColumnIndex("position"));
                items.add(item);
            }
        } finally {
            closeCursor(c);
        }
        return items;
    }

    /**
     * Cursor over categories with exactly this name. The caller must close it, as mergeRows does.
     */
    public Cursor queryCategoryByName(String categoryName) {
        return database.query("category", null, "name" + "= ?",
                new String[]{categoryName}, null, null, null);
    }

    /**
     * Inserts a category when id is -1 and otherwise updates the row with that id. Empty names and
     * the reserved All Accounts name, which getCategories supplies itself, are ignored. A position
     * of -1 leaves the position untouched on update and lets the column default 0 apply on insert.
     * The category's own timestamp is always set to now.
     */
    public void saveCategory(int id, String categoryName, int position) {
        if (TextUtils.isEmpty(categoryName) || categoryName.equals("All Accounts")) return;
        ContentValues v = new ContentValues();
        v.put("name", categoryName);
        v.put("timestamp", DateTimeUtils.currentTimestamp());
        if (position != -1) {
            v.put("position", position);
        }
        if (id == -1) {
            database.insert("category", null, v);
        } else {
            database.update("category", v, idWhereClause(id), null);
        }
        // Update timestamp to indicate database has changed.
        touchTimestamp(database);
    }

    /**
     * Map keys are account uids and values are category names, so each entry moves one account.
     * All updates and the restamp run in one transaction.
     */
    public void updateCategories(HashMap<String, String> map) {
        database.beginTransaction();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                ContentValues v = new ContentValues();
                v.put("category", entry.getValue());
                database.update("accounts", v, "uid" + "= ?",
                        new String[]{entry.getKey()});
            }
            // Update timestamp to indicate database has changed.
            touchTimestamp(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes the category row, closes its position gap and moves its accounts back to All
     * Accounts. Example: with categories at 0, 1, 2 and the one at 1 deleted, the positions left
     * are 0 and 2, and the shift turns 2 into 1. The account update matches by name, bound as a
     * parameter. id, name and position must all describe the same category for the gap to close
     * correctly.
     */
    public void deleteCategory(int id, String name, int position) {
        database.delete("category", idWhereClause(id), null);
        database.execSQL(String.format(Locale.ENGLISH, "update %s set %s  = ( %s - 1 ) where %s > %d",
                "category",
                "position", "position",
                "position", position));
        database.execSQL(String.format(Locale.ENGLISH, "update %s set %s = '%s' where %s = ?",
                "accounts",
                "category", "All Accounts",
                "category"), new Object[]{name});
        // Update timestamp to indicate database has changed.
        touchTimestamp(database);
    }

    /**
     * Unlike updatePositions, the keys here are category ids and the values are new positions; for
     * example, {7 to 0, 3 to 1}.
     */
    public void updateCategoryPositions(SparseArray<Integer> updatedPositions) {
        database.beginTransaction();
        try {
            for (int i = 0; i < updatedPositions.size(); i++) {
                ContentValues values = new ContentValues();
                int id = updatedPositions.keyAt(i);
                int newpos = updatedPositions.get(id);
                values.put("position", newpos);
                database.update("category", values, idWhereClause(id), null);
            }
            // Update timestamp to indicate database has changed.
            touchTimestamp(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Every account sorted ascending by position; the shared source for the list builders in this
     * class.
     */
    private Cursor queryAccountsByPosition() {
        return database.query("accounts", null, null, null, null,
                null, "position", null);
    }

    private Cursor queryAccountsByEmail(String originalName) {
        return database.query("accounts", null, "email" + "= ?",
                new String[]{originalName}, null, null, null);
    }

    private Cursor queryAccountsByOriginalName(String originalName) {
        return database.query("accounts", null,
                "original_name" + "= ?",
                new String[]{originalName}, null, null, null);
    }

    /**
     * With an empty issuer and a non-empty label, this matches rows whose issuer is empty or NULL.
     * Otherwise it matches the issuer exactly, so a row whose issuer is NULL never matches a given
     * issuer. Any exception while querying is printed and returns null, which cursorIsEmpty treats
     * as no match.
     */
    private Cursor queryAccountsByEmailAndIssuer(String emailOrLabel, String issuer) {
        if (DebugFlags.ENABLED)
            Timber.d("email %s issuer %s ", emailOrLabel, issuer);
        Cursor accountsByLabel;
        try {
            if (TextUtils.isEmpty(issuer) && AppUtils.isNotEmpty(emailOrLabel)) {
                accountsByLabel = database.query("accounts", null, "email"
                                + "= ? AND (" + "issuer"
                                + " = ? OR  "
                                + "issuer"
                                + " is null "
                                + ")", new String[]{emailOrLabel, ""}, null,
                        null, null);
            } else {
                accountsByLabel = database.query("accounts", null, "email"
                                + "= ? AND "
                                + "issuer"
                                + "= ? "
                        , new String[]{emailOrLabel, issuer}, null, null,
                        null);
            }
            return accountsByLabel;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Cursor queryAccountByUid(String uid) {
        return database
                .query("accounts", null, "uid" + "= ?",
                        new String[]{uid}, null, null, null);
    }

    /**
     * True when a tombstone exists for the uid. Tombstones older than 30 days have been pruned, so
     * an older deletion no longer stops mergeRows from inserting the row.
     */
    private boolean isDeleted(String uid) {
        Cursor cursor = database.query("deleted", null,
                "uid" + "= ?",
                new String[]{uid}, null, null, null);
        final boolean isDeleted = !cursorIsEmpty(cursor);
        closeCursor(cursor);
        return isDeleted;
    }

    /**
     * A null cursor, which queryAccountsByEmailAndIssuer returns on failure, counts as empty.
     */
    public static boolean cursorIsEmpty(Cursor c) {
        return c == null || c.getCount() == 0;
    }

    /**
     * Accepts null and already-closed cursors and does nothing for them, so finally blocks can
     * call it unconditionally.
     */
    public static void closeCursor(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    /**
     * Appends one AccountItem per account, in position order, to the caller's list without
     * clearing it, and returns how many were added (0 when there are none). The boolean passed in
     * is whether the type code equals BNET's; it lands in the item's provider field and does not
     * come from the provider column.
     */
    public int getAllAccounts(ArrayList<AccountItem> list) {
        Cursor c = queryAccountsByPosition();
        try {
            if (cursorIsEmpty(c)) {
                return 0;
            }
            int count = c.getCount();
            int uidIndex = c.getColumnIndex("uid");
            int emailIndex = c
                    .getColumnIndex("email");
            int issuerIndex = c
                    .getColumnIndex("issuer");
            int typeIndex = c.getColumnIndex("type");
            int categoryIndex = c
                    .getColumnIndex("category");
            for (int i = 0; i < count; i++) {
                c.moveToPosition(i);
                list.add(new AccountItem(c.getString(uidIndex), c
                        .getString(issuerIndex), c.getString(emailIndex), (c
                        .getInt(typeIndex) == AccountType.BNET.code.intValue()), c
                        .getString(categoryIndex)));
            }
            return count;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * TOTP accounts in position order, as Bundles with uid, issuer, type, category, counter,
     * secret and a shortened email. Returns null, not an empty list, when there are none.
     */
    public ArrayList<Bundle> getTotpBundles() {
        Cursor c = database.query("accounts", null,
                "type" + "= ?",
                new String[]{AccountType.TOTP.code
                        .toString()}, null, null,
                "position");
        try {
            if (cursorIsEmpty(c)) {
                return null;
            }
            int count = c.getCount();

            ArrayList<Bundle> bundleArrayList = new ArrayList<Bundle>();
            int uidIndex = c.getColumnIndex("uid");
            int emailIndex = c
                    .getColumnIndex("email");
            int issuerIndex = c
                    .getColumnIndex("issuer");
            int typeIndex = c.getColumnIndex("type");
            int categoryIndex = c
                    .getColumnIndex("category");
            int counterIndex = c
                    .getColumnIndex("counter");
            int secretIndex = c
                    .getColumnIndex("secret");
            for (int i = 0; i < count; i++) {
                c.moveToPosition(i);
                Bundle extras = new Bundle();
                extras.putString("uid", c.getString(uidIndex));
                extras.putString("issuer", c.getString(issuerIndex));
                extras.putInt("type", c.getInt(typeIndex));
                extras.putString("category", c.getString(categoryIndex));
                extras.putInt("counter", c.getInt(counterIndex));
                extras.putString("secret", c.getString(secretIndex));
                String email = c.getString(emailIndex);
                int atIndex = email.indexOf("@");
                String emailWithoutExt = atIndex != -1 ? email.substring(0, atIndex) : email;
                if (email.length() > 9) {
                    if (emailWithoutExt.length() <= 9)
                        email = emailWithoutExt;
                    else
                        email = email.substring(0, 7) + "..";

                }

                extras.putString("email", email);
                bundleArrayList.add(extras);
            }
            return bundleArrayList;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * Account summaries in position order; originalName is filled only for BNET rows. With the
     * flag set, BNET and SECURID rows are skipped, so the list can be shorter than the row count.
     */
    public ArrayList<AccountSummary> getAccountSummaries(boolean excludeBnetAndSecurid) {
        Cursor c = queryAccountsByPosition();
        try {
            ArrayList<AccountSummary> list = new ArrayList<AccountSummary>();
            if (cursorIsEmpty(c)) {
                return list;
            }
            int count = c.getCount();
            int issuerIndex = c.getColumnIndex("issuer");
            int secretIndex = c.getColumnIndex("secret");
            int emailIndex = c.getColumnIndex("email");
            int typeIndex = c.getColumnIndex("type");
            int counterIndex = c.getColumnIndex("counter");
            int originalNameIndex = c.getColumnIndex("original_name");
            for (int i = 0; i < count; i++) {
                c.moveToPosition(i);
                AccountSummary item = new AccountSummary();
                item.issuer = c.getString(issuerIndex);
                item.secret = c.getString(secretIndex);
                item.email = c.getString(emailIndex);
                item.type = AccountType.fromCode(c.getInt(typeIndex));
                item.counter = c.getInt(counterIndex);
                if (item.type == AccountType.BNET) {
                    item.originalName = c.getString(originalNameIndex);
                }
                if (excludeBnetAndSecurid
                        && (item.type == AccountType.BNET || item.type == AccountType.SECURID)) {
                    continue;
                }
                list.add(item);
            }
            return list;
        } finally {
            closeCursor(c);
        }
    }

    /**
     * The metadata stamp of this database: the time of its last recorded change.
     */
    public String getLastSyncTimestamp() {
        return readTimestamp(database);
    }

    /**
     * Timestamp from the first metadata row. The table must hold a row: on an empty table
     * moveToFirst fails and the getString call throws.
     */
    public static String readTimestamp(SQLiteDatabase db) {
        final Cursor c = db.query("metadata", null, null, null,
                null, null, null, null);
        c.moveToFirst();
        String modTimeStampLocal = c.getString(c
                .getColumnIndex("timestamp"));
        closeCursor(c);
        return modTimeStampLocal;
    }

    /**
     * Opens the file at localDbPath with EncryptionHelper.plainText as its password, keyed and
     * migrated by CipherKeyHook. It returns (syncState, stamp), where 1 means merged, 2 means
     * nothing to do and 11 means replaced. When a stamp is missing or unparsable, no last sync
     * time is stored, or a forced merge was requested, all rows are merged. Otherwise equal stamps
     * give 2. A server stamp later than the file's leaves state 1 and returns the server stamp
     * without applying rows. An earlier server stamp is settled against the last sync time.
     */
    public static Pair<Integer, String> syncDatabase(String localDbPath,
                                                     String modTimeStampServer) throws AccountDbException {
        final SQLiteDatabase database2;
        try {
            String password = EncryptionHelper.plainText;
            if (DebugFlags.ENABLED)
                Timber.d("trying to open db %s", localDbPath);

            database2 = SQLiteDatabase
                    .openOrCreateDatabase(localDbPath, password, null, new CipherKeyHook(password));
        } catch (SQLiteException e) {
            throw new AccountDbException("Failed to open AccountDb database in three tries.\n",
                    e);
        }
        String finalModTimeStamp = null;
        // 1 = merge, 2 = no sync needed, 11 = replace
        int syncState = 1;

        boolean forceMerge = Preferences.isForceMerge();

        String modTimeStampLocal = readTimestamp(database2);

        Date modTimeLocal = DateTimeUtils.parseTimestamp(modTimeStampLocal);
        Date modTimeServer = DateTimeUtils.parseTimestamp(modTimeStampServer);

        if (TextUtils.isEmpty(modTimeStampLocal) || modTimeServer == null
                || modTimeLocal == null) {
            // Clearing both makes the fresh check below true, so any missing or unparsable stamp
            // leads to a full merge.
            modTimeLocal = modTimeServer = null;
        }

        boolean fresh = modTimeLocal == null || modTimeServer == null;
        if (!fresh && !TextUtils.isEmpty(Preferences.getLastSyncTime()) && !forceMerge) {
            // synced before and not a forced merge: decide between replace and merge
            int syncStateSelection = modTimeServer.compareTo(modTimeLocal);

            Timber.d("syncState  %s", syncStateSelection);
            if (syncStateSelection == 0) {
                syncState = 2;
                finalModTimeStamp = modTimeStampLocal;
                Timber.d("same, no need to sync");
            } else if (syncStateSelection > 0) {
                Timber.d("local is latest");
                finalModTimeStamp = modTimeStampServer;

            } else if (syncStateSelection < 0) {
                Timber.d("server is latest");
                // replace only if the last sync time is the latest
                String lastSyncTime = Preferences.getLastSyncTime(AuthenticatorApplication.getAppContext());
                // Example: a last sync at 10:00 against a server stamp of 11:00 gives compareTo
                // below 0, and the rows are merged together with tombstones. A last sync at 12:00
                // against the same server stamp replaces all rows with the file's contents and
                // returns the file's stamp. In both cases the rows go through AccountStore.
                if (!TextUtils.isEmpty(lastSyncTime)) {
                    syncStateSelection = DateTimeUtils.parseTimestamp(lastSyncTime).compareTo(modTimeServer);
                    if (syncStateSelection < 0) {
                        Timber.d("modTimeStampLocal latest, modified locally, need to merge");
                        syncState = 1;
                        finalModTimeStamp = AccountStore
                                .getInstance()
                                .mergeRows(
                                        getAccountRows(database2),
                                        getDeletedRows(database2,
                                                lastSyncTime),
                                        getCategoryRows(database2));
                    } else if (syncStateSelection > 0 || syncStateSelection == 0) {
                        Timber.d("lastSyncTime latest, just replace");
                        syncState = 11;
                        finalModTimeStamp = modTimeStampLocal;
                        AccountStore
                                .getInstance()
                                .replaceAll(getAccountRows(database2),
                                        getCategoryRows(database2),
                                        modTimeStampLocal);
                    }
                } else {
                    // When the context overload returns no last sync time, a full merge is the
                    // fallback.
                    syncState = 1;
                    finalModTimeStamp = AccountStore
                            .getInstance()
                            .mergeRows(getAccountRows(database2),
                                    getDeletedRows(database2, null),
                                    getCategoryRows(database2));
                }
            }
        } else {
            syncState = 1;
            // fresh install, never synced
            Timber.d("fresh install (or forcemerge = %s) , never synced, always merge", forceMerge);
            finalModTimeStamp = AccountStore.getInstance().mergeRows(getAccountRows(database2),
                    getDeletedRows(database2, null),
                    getCategoryRows(database2));
        }
        // The force flag is one-shot: it is cleared once the decision above has used it.
        if (forceMerge) {
            Preferences.setForceMerge(false);
        }
        // Errors while closing the opened file are ignored; the result is already decided.
        try {
            if (database2 != null && database2.isOpen()) {
                database2.close();
            }
        } catch (Exception e) {
        }
        return new Pair<Integer, String>(syncState, finalModTimeStamp);
    }

    /**
     * Up to 100 tombstones, oldest timestamp first, each copied into its own ContentValues.
     */
    public static ArrayList<ContentValues> getDeletedRows(SQLiteDatabase db, String lastSync) {
        ArrayList<ContentValues> result = new ArrayList<ContentValues>();

        Cursor c = db.query("deleted", null, null, null, null, null,
                "timestamp", "100");
        if (c != null && c.moveToFirst()) {
            do {
                ContentValues row = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(c, row);
                result.add(row);
            } while (c.moveToNext());
        }
        closeCursor(c);
        return result;
    }

    /**
     * Category rows in position order. For files whose user version is below 3 it returns an empty
     * list without touching the category table.
     */
    public static ArrayList<ContentValues> getCategoryRows(SQLiteDatabase db) {
        final ArrayList<ContentValues> result = new ArrayList<ContentValues>();
        if (db.getVersion() >= 3) {
            final Cursor c = db.query("category", null, null, null, null,
                    null, "position", null);
            if (c.moveToFirst()) {
                do {
                    final ContentValues row = new ContentValues();
                    android.database.DatabaseUtils.cursorRowToContentValues(c, row);
                    result.add(row);
                } while (c.moveToNext());
            }
            closeCursor(c);
        }
        return result;
    }

    /**
     * Every accounts row, all columns including the local _id, in position order; mergeRows
     * removes _id before writing.
     */
    public static ArrayList<ContentValues> getAccountRows(SQLiteDatabase db) {
        final ArrayList<ContentValues> result = new ArrayList<ContentValues>();
        final Cursor c = db.query("accounts", null, null, null, null, null,
                "position", null);
        if (c.moveToFirst()) {
            do {
                final ContentValues row = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(c, row);
                result.add(row);
            } while (c.moveToNext());
        }
        closeCursor(c);
        return result;
    }

    /**
     * Runs inside one transaction. A non-empty category list replaces the whole category table and
     * a non-empty account list replaces the whole accounts table, while an empty list leaves its
     * table as it is. The metadata stamp becomes mergedLastSyncTime rather than the current time.
     * Tombstones are not touched.
     */
    public void replaceAll(ArrayList<ContentValues> accountRows, ArrayList<ContentValues> categoryRows, String mergedLastSyncTime) {
        database.beginTransaction();
        try {
            if (categoryRows.size() != 0) {
                database.delete("category", null, null);
                for (ContentValues row : categoryRows) {
                    database.insert("category", null, row);
                }
            }
            if (accountRows.size() != 0) {
                database.delete("accounts", null, null);
                for (ContentValues row : accountRows) {
                    database.insert("accounts", null, row);
                }
            }
            setMetadataTimestamp(mergedLastSyncTime, database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Merges incoming rows in one transaction and returns the new metadata stamp. Unknown category
     * names are inserted, and known ones are updated only when the incoming timestamp is later,
     * with the saved timestamp set to now. Each incoming tombstone is applied through
     * deleteAccount, then tombstones older than 30 days are pruned. A known account uid is
     * overwritten only when the incoming row is newer, and an unknown uid is inserted unless a
     * tombstone for it remains. Positions are then renumbered from 0.
     */
    public String mergeRows(ArrayList<ContentValues> accountRows, ArrayList<ContentValues> deletedRows,
                            ArrayList<ContentValues> categoryRows) {
        String finalModTimeStamp;
        database.beginTransaction();
        try {
            for (ContentValues row : categoryRows) {
                final String name = row.getAsString("name");
                final int position = row.getAsInteger("position");
                Cursor c = queryCategoryByName(name);
                // moveToFirst on an empty cursor returns false without error; the emptiness check
                // comes next.
                c.moveToFirst();
                if (cursorIsEmpty(c)) {
                    saveCategory(-1, name, position);
                } else {
                    Date assetModTime = DateTimeUtils.parseTimestamp(row.getAsString("timestamp"));
                    Date dbModTime = DateTimeUtils.parseTimestamp(c.getString(c.getColumnIndex("timestamp")));
                    if (assetModTime.compareTo(dbModTime) > 0) {
                        int id = c.getInt(c.getColumnIndex("_id"));
                        saveCategory(id, name, position);
                    }
                }
                closeCursor(c);
            }

            for (ContentValues row : deletedRows) {
                final String uid = row.getAsString("uid");
                final String timestamp = row.getAsString("timestamp");
                deleteAccount(uid, timestamp);
            }
            database.execSQL(DELETE_OLD_DELETED_SQL);
            for (ContentValues row : accountRows) {
                // The incoming _id belongs to the other database. Removing it lets SQLite assign a
                // local key on insert and keeps updates from changing the local key.
                row.remove("_id");
                final Date assetModTime = DateTimeUtils.parseTimestamp(row.getAsString("timestamp"));
                final String uid = row.getAsString("uid");
                Cursor c = queryAccountByUid(uid);
                if (!cursorIsEmpty(c)) {
                    c.moveToFirst();
                    final Date dbModTime = DateTimeUtils.parseTimestamp(c.getString(c.getColumnIndex("timestamp")));
                    // Example: an incoming stamp of 10:05 against a local 10:00 overwrites the
                    // row, while equal stamps keep the local row.
                    if (assetModTime.compareTo(dbModTime) > 0) {
                        // uid is the match key, so it is removed from the values instead of being
                        // written again.
                        row.remove("uid");
                        database.update("accounts", row, "uid" + "= ?",
                                new String[]{uid});
                    }
                } else {
                    if (!isDeleted(uid)) {
                        database.insert("accounts", null, row);
                    }
                }
                closeCursor(c);
            }
            renumberPositions(0);
            finalModTimeStamp = touchTimestamp(database);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return finalModTimeStamp;
    }

    /**
     * From cursor index position onward, in position order, it sets each row's position to its
     * cursor index, which closes gaps. Rows whose stored position is 0 are not rewritten. A start
     * of -1, or one beyond the row count, moves the cursor nowhere and changes nothing. The new
     * position is written as a string, and the INTEGER column's affinity stores it as a number.
     */
    private void renumberPositions(int position) {
        Cursor renumber = database.query("accounts", null, null, null,
                null, null, "position", null);
        renumber.moveToFirst();
        ContentValues values = new ContentValues();
        if (renumber.moveToPosition(position)) {
            do {
                // The stored position is read as text and parsed, so a value that is not an
                // integer would throw NumberFormatException.
                final int account_position = Integer.valueOf(renumber.getString(renumber.getColumnIndex("position")));
                if (account_position != 0) {
                    values.put("position", String.valueOf(renumber.getPosition()));
                    database.update("accounts", values, idWhereClause(renumber.getInt(renumber.getColumnIndex("_id"))), null);
                }
            } while (renumber.moveToNext());
        }
        closeCursor(renumber);
    }

    /**
     * Inside one transaction, adds three sample categories and eight sample TOTP accounts spread
     * over them and the built-in category. It then logs a dump of the accounts table restricted to
     * non-secret columns. Each sample account has a distinct issuer, so the duplicate check in
     * addAccountFull never renames a label.
     */
    public void populateDefaults() {
        database.beginTransaction();
        saveCategory(-1, "Personal", -1);
        saveCategory(-1, "Work", -1);
        saveCategory(-1, "Family", -1);
        addAccountFull("jordan@mail.example", "SECRET_PLACEHOLDER", null, AccountType.TOTP, null, null, DateTimeUtils.currentTimestamp(), "Google", "jordan@work.example", "Personal");
        addAccountFull("jordan@mail.example", "SECRET_PLACEHOLDER", null, AccountType.TOTP, null, null, DateTimeUtils.currentTimestamp(), "Dropbox", "jordan@work.example", "Personal");
        addAccountFull("jordan@mail.example", "SECRET_PLACEHOLDER", null, AccountType.TOTP, DEFAULT_COUNTER, null, DateTimeUtils.currentTimestamp(), "Facebook", "jordan@work.example", "All Accounts");
        addAccountFull("jordan@work.example", "SECRET_PLACEHOLDER", null, AccountType.TOTP, DEFAULT_COUNTER, null, DateTimeUtils.currentTimestamp(), "Aws", "jordan@work.example", "All Accounts");
        addAccountFull("jordan@work.example", "SECRET_PLACEHOLDER", null, AccountType.TOTP, DEFAULT_COUNTER, null, DateTimeUtils.currentTimestamp(), "GitHub", "jordan@work.example", "Work");
        addAccountFull("jordan@work.example", "SECRET_PLACEHOLDER", null, AccountType.TOTP, DEFAULT_COUNTER, null, DateTimeUtils.currentTimestamp(), "Evernote", "jordan@work.example", "Work");
        addAccountFull("jordan@work.example", "SECRET_PLACEHOLDER", null, AccountType.TOTP, DEFAULT_COUNTER, null, DateTimeUtils.currentTimestamp(), "LastPass", "jordan@work.example", "Family");
        addAccountFull("jordan@work.example", "SECRET_PLACEHOLDER", null, AccountType.TOTP, DEFAULT_COUNTER, null, DateTimeUtils.currentTimestamp(), "Microsoft", "jordan@work.example", "Family");
        database.setTransactionSuccessful();
        database.endTransaction();
        noop(database);
        // Secrets stay out of the log.
        final Cursor cursor = database.query("accounts",
                new String[]{"_id", "uid", "position", "email", "issuer", "category"},
                null, null, null, null, "position", null);
        Timber.d("TABLE_NAME  %s", "accounts");
        Timber.d(android.database.DatabaseUtils.dumpCursorToString(cursor));
        closeCursor(cursor);
    }

    /**
     * Maps a label to (issuer, account name) when it starts with one of a fixed set of prefixes,
     * tested in order; the name is the rest of the label, trimmed. Example: a listed "Name:"
     * prefix followed by " bob" gives (Name, bob). One prefix has no colon, one ends with a slash
     * and maps to a differently cased issuer, and one matches a domain anywhere in the label and
     * keeps the text before it. A label matching none gives null, and a null label throws.
     */
    public static Pair<String, String> parseIssuerFromLabel(String label) {
        String parsedSecretIssuer = null;
        String parsedAccountName = null;
        if (label.indexOf("Dropbox:") == 0) {
            parsedSecretIssuer = "Dropbox";
            parsedAccountName = label.substring("Dropbox:".length()).trim();
        } else if (label.indexOf("Google:") == 0) {
            parsedSecretIssuer = "Google";
            parsedAccountName = label.substring("Google:".length()).trim();
        } else if (label.indexOf("WordPress.com:") == 0) {
            parsedSecretIssuer = "WordPress.com";
            parsedAccountName = label.substring("WordPress.com:".length()).trim();
        } else if (label.indexOf("WordPress:") == 0) {
            parsedSecretIssuer = "WordPress";
            parsedAccountName = label.substring("WordPress:".length()).trim();
        } else if (label.indexOf("Dashlane") == 0) {
            parsedSecretIssuer = "Dashlane";
            parsedAccountName = label.substring("Dashlane".length()).trim();
        } else if (label.indexOf("LastPass:") == 0) {
            parsedSecretIssuer = "LastPass";
            parsedAccountName = label.substring("LastPass:".length()).trim();
        } else if (label.indexOf("Microsoft:") == 0) {
            parsedSecretIssuer = "Microsoft";
            parsedAccountName = label.substring("Microsoft:".length()).trim();
        } else if (label.indexOf("github.com/") == 0) {
            parsedSecretIssuer = "GitHub";
            parsedAccountName = label.substring("github.com/".length()).trim();
        } else if (label.contains("@dnsmadeeasy.com")) {
            parsedSecretIssuer = "dnsmadeeasy.com";
            parsedAccountName = label.substring(0,
                    label.indexOf("@dnsmadeeasy.com")).trim();
        } else if (label.indexOf("DigitalOcean:") == 0) {
            parsedSecretIssuer = "DigitalOcean";
            parsedAccountName = label.substring("DigitalOcean:".length()).trim();
        }
        if (parsedSecretIssuer != null && parsedAccountName != null) {
            return Pair.create(parsedSecretIssuer, parsedAccountName);
        }
        return null;
    }

    /**
     * Re-keys the open SQLCipher database with newPassword, then restamps metadata so the change
     * counts as a modification.
     */
    public void changePassword(String newPassword) {
        database.changePassword(newPassword);
        touchTimestamp(database);
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal.
    private static String escapeQuotes(String value) {
        return value.contains("'") ? value.replaceAll("'", "''") : value;
    }

    /**
     * Wraps a failure to open a database.
     */
    public static class AccountDbException extends Exception {
        public AccountDbException(String message, Exception cause) {
            super(message, cause);
        }
    }

    static class CipherMigrationHook implements SQLiteDatabaseHook {
        private String password;
        private boolean mFirstRun;
        private Context context;

        CipherMigrationHook(String password, boolean isFirstRun, Context context) {
            this.password = password;
            this.mFirstRun = isFirstRun;
            this.context = context;
        }

        @Override
        public void postKey(SQLiteDatabase database) {
            Timber.d("mFirstRun %s", mFirstRun);
            if (mFirstRun) {
                Preferences.setSqlcipherMigratedV3(context);
            } else {
                boolean alreadyMigrated = Preferences.isSqlcipherMigratedV3(context);
                Timber.d("alreadyMigrated %s", alreadyMigrated);
                if (!alreadyMigrated) {
                    // This can throw a SQLiteException.
                    password = escapeQuotes(password);
                    database.execSQL(String.format("PRAGMA key = '%s'", password));
                    closeCursor(database.rawQuery("PRAGMA cipher_migrate", null));
                    Preferences.setSqlcipherMigratedV3(context);
                }
            }
        }

        @Override
        public void preKey(SQLiteDatabase database) {
        }
    }

    public static class CipherKeyHook implements SQLiteDatabaseHook {
        private String password;

        CipherKeyHook(String password) {
            this.password = password;
        }

        @Override
        public void postKey(SQLiteDatabase database) {
            // This can throw a SQLiteException.
            password = escapeQuotes(password);
            database.execSQL(String.format("PRAGMA key = '%s'", password));
            closeCursor(database.rawQuery("PRAGMA cipher_migrate", null));
        }

        @Override
        public void preKey(SQLiteDatabase database) {
        }
    }

    /**
     * Account kinds with their stored codes. Each code equals the constant's ordinal, which is why
     * addAccountFull can store ordinal() while readers decode with fromCode.
     */
    public enum AccountType {
        TOTP(0), HOTP(
                1), BNET(2), SECURID(3), UNKNOWN(4);
        public final Integer code;

        AccountType(Integer code) {
            this.code = code;
        }

        /**
         * Linear search over the constants. A code outside 0 to 4, or null, returns null rather
         * than UNKNOWN.
         */
        public static AccountType fromCode(Integer code) {
            for (AccountType t : AccountType.values()) {
                if (t.code.equals(code)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Plain holder filled by getAccountSummaries; counter reads 0 when the stored counter is
     * absent.
     */
    public static class AccountSummary {
        public AccountType type;
        public String email;
        public String originalName;
        public String secret;
        public String issuer;
        public int counter;
    }

    /**
     * Parcelable account entry for lists. compareTo casts its argument, so comparing with anything
     * other than an AccountItem throws ClassCastException.
     */
    public static class AccountItem implements Parcelable, Comparable {
        public static Parcelable.Creator<AccountItem> CREATOR = new Parcelable.Creator<AccountItem>() {
            public AccountItem createFromParcel(Parcel in) {
                return new AccountItem(in);
            }

            public AccountItem[] newArray(int size) {
                return new AccountItem[size];
            }
        };
        public String uid;
        String issuer;
        String email;
        /**
         * Filled by getAllAccounts with whether the type is BNET, not with the provider column.
         */
        boolean provider;
        String category;

        @Override
        public int compareTo(Object o) {
            return compareByName((AccountItem) o);
        }

        public AccountItem(String uid, String issuer, String email,
                           boolean provider, String category) {
            super();
            this.uid = uid;
            this.issuer = issuer;
            this.email = email;
            this.provider = provider;
            this.category = category;
        }

        /**
         * The sort key is the issuer, or the email when the issuer is empty, compared ignoring
         * case. Example: (issuer "", email "zed") against (issuer "Acme") compares "zed" with
         * "Acme" and sorts after it.
         */
        public int compareByName(AccountItem another) {
            String a = TextUtils.isEmpty(issuer) ? email : issuer;
            String b = TextUtils.isEmpty(another.issuer) ? another.email : another.issuer;
            return a.compareToIgnoreCase(b);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order here must match the Parcel constructor exactly; provider travels as a single
         * byte, 1 or 0.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(uid);
            parcel.writeString(issuer);
            parcel.writeString(email);
            parcel.writeByte((byte) (provider ? 1 : 0));
            parcel.writeString(category);
        }

        private AccountItem(Parcel in) {
            this.uid = in.readString();
            this.issuer = in.readString();
            this.email = in.readString();
            this.provider = in.readByte() != 0;
            this.category = in.readString();
        }
    }

    /**
     * Parcelable category entry; toString returns the name, so text rendering of the object shows
     * just the category name.
     */
    public static class CategoryItem implements Parcelable {
        public static final Parcelable.Creator<CategoryItem> CREATOR = new Parcelable.Creator<CategoryItem>() {
            public CategoryItem createFromParcel(Parcel in) {
                return new CategoryItem(in);
            }

            public CategoryItem[] newArray(int size) {
                return new CategoryItem[size];
            }
        };
        public String name;
        /**
         * -1 marks the synthetic All Accounts entry from getCategories and the insert case in
         * saveCategory.
         */
        int id;
        int position;

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Written in the same order the Parcel constructor reads: name, id, position.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(name);
            parcel.writeInt(id);
            parcel.writeInt(position);
        }

        public CategoryItem() {
            super();
        }

        private CategoryItem(Parcel in) {
            this.name = in.readString();
            this.id = in.readInt();
            this.position = in.readInt();
        }
    }

    /**
     * Holder from getAccountDetails; its fields keep their defaults when no row matched.
     */
    public static class AccountDetails {
        AccountType type;
        String issuer;
        int counter;
        String secret;
        String originalName;
        String email;
        String uid;
        String category;
    }

    /**
     * Holder from getAccountRecord; its fields keep their defaults when no row matched.
     */
    public static class AccountRecord {
        int id;
        AccountType type;
        String email;
        String uid;
        String issuer;
        int position;
        String category;
    }
}
