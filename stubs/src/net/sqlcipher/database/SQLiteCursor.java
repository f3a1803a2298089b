package net.sqlcipher.database;

import android.database.CursorWrapper;

/** Stand-in for SQLCipher's cursor: an Android SQLite cursor seen as a net.sqlcipher.Cursor. */
public class SQLiteCursor extends CursorWrapper implements net.sqlcipher.Cursor {
    SQLiteCursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
