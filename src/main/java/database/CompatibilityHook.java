package database;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * SQLCipher hook that opens the database with cipher_compatibility set to 3.
 */
public class CompatibilityHook implements SQLiteDatabaseHook {
    @Override
    public void postKey(SQLiteDatabase database) {
        database.rawExecSQL("PRAGMA cipher_compatibility = 3;");

    }

    /**
     * Compatibility is set after keying, so no work is needed before the key.
     */
    @Override
    public void preKey(SQLiteDatabase db) {
        //nothing to do pre-key
    }
}
