package net.sqlcipher.database;

/** Stand-in for SQLCipher's hook interface: preKey runs before the key is checked, postKey after it is applied. */
public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
