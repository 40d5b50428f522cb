/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (the native
 * library cannot load on the JVM). Thrown by the stand-in SQLiteDatabase, e.g. "file is not a
 * database" when a file is opened with the wrong key.
 */
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException() {
    }

    public SQLiteException(String error) {
        super(error);
    }
}
