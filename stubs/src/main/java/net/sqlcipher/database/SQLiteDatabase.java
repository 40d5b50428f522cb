/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (its native library
 * loads only on Android). The data lives in a plain SQLite file handled by android.database.sqlite;
 * the key is kept inside the same file: a small table holds a random salt and HMAC-SHA256(salt, key),
 * written when a keyed file is created and rewritten by changePassword. A copy of the file carries
 * its key check, and opening it with another key fails as SQLCipher does ("file is not a database").
 * "PRAGMA key = '...'" (execSQL) and "PRAGMA cipher_migrate" (rawQuery) are understood. The data
 * itself is not encrypted.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    private static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    private static final String KEY_TABLE = "sqlcipher_key_check";
    private static final Pattern PRAGMA_KEY =
            Pattern.compile("\\s*PRAGMA\\s+key\\s*=\\s*'((?:[^']|'')*)'\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern PRAGMA_CIPHER_MIGRATE =
            Pattern.compile("\\s*PRAGMA\\s+cipher_migrate\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Cursors are always plain android.database cursors here; no factory is applied. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;
    private String key;
    private boolean keyed;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Nothing to load: the stand-in uses the platform's SQLite. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
                                                       SQLiteDatabaseHook hook) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY, hook);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return openDatabase(path, password, factory, flags, null);
    }

    private static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags,
                                               SQLiteDatabaseHook hook) {
        final android.database.sqlite.SQLiteDatabase plain;
        try {
            plain = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags);
        } catch (android.database.sqlite.SQLiteException e) {
            throw (SQLiteException) new SQLiteException(e.getMessage()).initCause(e);
        }
        SQLiteDatabase database = new SQLiteDatabase(plain);
        try {
            if (hook != null) {
                hook.preKey(database);
            }
            database.key = password;
            if (hook != null) {
                hook.postKey(database);
            }
            database.applyKey();
        } catch (RuntimeException e) {
            plain.close();
            throw e;
        }
        return database;
    }

    /**
     * Checks the key against the file. A file without a key check gets one for a non-empty key if it
     * holds no schema yet (a new database); with a schema it was written without a key.
     */
    private void applyKey() {
        byte[][] check = readKeyCheck();
        if (check == null) {
            if (!TextUtils.isEmpty(key)) {
                if (hasSchema()) {
                    throw notADatabase();
                }
                writeKeyCheck(key);
            }
        } else if (!matches(check, key)) {
            throw notADatabase();
        }
        keyed = true;
    }

    private static SQLiteException notADatabase() {
        return new SQLiteException("file is not a database");
    }

    private boolean hasSchema() {
        // android.database.sqlite adds its own android_metadata table to every file it opens.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE name != 'android_metadata'", null);
        try {
            return c.moveToFirst() && c.getLong(0) > 0;
        } finally {
            c.close();
        }
    }

    private byte[][] readKeyCheck() {
        Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{KEY_TABLE});
        try {
            if (!t.moveToFirst()) {
                return null;
            }
        } finally {
            t.close();
        }
        Cursor c = db.query(KEY_TABLE, new String[]{"salt", "mac"}, null, null, null, null, null);
        try {
            return c.moveToFirst() ? new byte[][]{c.getBlob(0), c.getBlob(1)} : new byte[][]{null, null};
        } finally {
            c.close();
        }
    }

    private static boolean matches(byte[][] check, String password) {
        return check[0] != null && !TextUtils.isEmpty(password)
                && MessageDigest.isEqual(check[1], mac(check[0], password));
    }

    private void writeKeyCheck(String password) {
        db.beginTransaction();
        try {
            if (TextUtils.isEmpty(password)) {
                db.execSQL("DROP TABLE IF EXISTS " + KEY_TABLE);
            } else {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (salt BLOB NOT NULL, mac BLOB NOT NULL)");
                db.delete(KEY_TABLE, null, null);
                byte[] salt = new byte[16];
                RANDOM.nextBytes(salt);
                ContentValues values = new ContentValues();
                values.put("salt", salt);
                values.put("mac", mac(salt, password));
                db.insertOrThrow(KEY_TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static byte[] mac(byte[] salt, String password) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            return mac.doFinal(password.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Re-keys the open database: the key check is rewritten for the new key. */
    public void changePassword(String password) {
        writeKeyCheck(password);
        key = password;
    }

    public void execSQL(String sql) {
        Matcher m = PRAGMA_KEY.matcher(sql);
        if (m.matches()) {
            // As in SQLCipher, a key set after the database was first used has no effect.
            if (!keyed) {
                key = m.group(1).replace("''", "'");
            }
            return;
        }
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    /**
     * "PRAGMA cipher_migrate" answers one row: 0 when the file opens with the current key (there is
     * only one file format here, so nothing needs migrating), 1 otherwise.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        if (PRAGMA_CIPHER_MIGRATE.matcher(sql).matches()) {
            byte[][] check = readKeyCheck();
            boolean ok = check == null ? TextUtils.isEmpty(key) || !hasSchema() : matches(check, key);
            MatrixCursor result = new MatrixCursor(new String[]{"cipher_migrate"});
            result.addRow(new Object[]{ok ? "0" : "1"});
            return result;
        }
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
