/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.DatabaseUtils (only the member the app
 * calls), working on the stand-in net.sqlcipher.database.SQLiteDatabase.
 */
package net.sqlcipher;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

    /** Number of rows in the table. */
    public static long queryNumEntries(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }
}
