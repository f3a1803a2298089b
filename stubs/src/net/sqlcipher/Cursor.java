package net.sqlcipher;

/**
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (its native library can't load on a JVM): the same
 * interface over android.database.Cursor. See database/SQLiteDatabase for what the stand-in does.
 */
public interface Cursor extends android.database.Cursor {
}
