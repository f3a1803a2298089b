package database;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

/**
 * SQLCipher hook that runs cipher_migrate on the database after it has been keyed.
 */
public class MigrateHook implements SQLiteDatabaseHook {
    /**
     * Upgrades the keyed file to the library's current format on open.
     */
    @Override
    public void postKey(SQLiteDatabase database) {
        database.rawExecSQL("PRAGMA cipher_migrate;");

    }

    /**
     * Migration needs the key, so nothing runs here.
     */
    @Override
    public void preKey(SQLiteDatabase db) {
        //nothing to do pre-key
    }
}
