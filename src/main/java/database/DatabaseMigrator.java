/*
 * Opens SQLCipher databases by first trying an in-place cipher migration and, if that fails,
 * falling back to compatibility-3 settings. Successful migrations are recorded in default shared
 * preferences. Each record is keyed by the prefix plus the database's full path, so isMigrated,
 * needsMigration and clearMigrations all read the state that openWithFallback writes. Only a
 * successful migrating open sets the flag; a fallback open leaves needsMigration true.
 */
package database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseMigrator {

    public static void clearMigrations(String databaseSubString) {
        SharedPreferences prefs = prefs();

        Map<String, ?> allPrefs = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();

        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            // Matching is by substring of the stored path, so a value such as "orders" also clears
            // the record for "orders_archive.db".
            if (entry.getKey().startsWith("DBMIGRATION ") && entry.getKey().contains(databaseSubString)) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    private static String databasePath(String databaseName)
    {
        Context context = com.cylara.mobiaudit.MobiAuditBaseApplication.getAppContext();
        File databaseFile = context.getDatabasePath(databaseName);
        return databaseFile.getPath();

    }

    private static String migrationKey(String databaseName)
    {
        return "DBMIGRATION " + databasePath(databaseName);
    }

    private static SharedPreferences prefs()
    {
        Context context = com.cylara.mobiaudit.MobiAuditBaseApplication.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SQLiteDatabase openReadWrite(String databaseName, String password) {
        return openWithFallback(databaseName, password, SQLiteDatabase.OPEN_READWRITE);
    }

    public static SQLiteDatabase openReadOnly(String databaseName, String password) {
        return openWithFallback(databaseName, password, SQLiteDatabase.OPEN_READONLY);
    }

    private static boolean isMigrated(String databaseName) {
        String key = migrationKey(databaseName);
        return prefs().getBoolean(key, false);
    }

    private static void markMigrated(String databaseName) {
        String key = migrationKey(databaseName);
        // commit writes synchronously, so the flag is stored before the opened database is
        // returned.
        prefs().edit().putBoolean(key, true).commit();
    }

    // Tries to open the database with cipher_migrate first and falls back to cipher compatibility mode.
    private static SQLiteDatabase openWithFallback(String databaseName, String password, int openFlags) {
        SQLiteDatabase database = null;
        String path = databasePath(databaseName);

        try {
            // This first open may create the file and runs cipher_migrate after keying; success of
            // this call alone marks the database migrated.
            database = SQLiteDatabase.openDatabase(path, password, null,
                    SQLiteDatabase.CREATE_IF_NECESSARY | openFlags, new MigrateHook());
            markMigrated(databaseName);
            return database;
        } catch (Exception migrationException) {
            try {
                // The fallback omits CREATE_IF_NECESSARY, so a missing file fails here rather than
                // producing a new empty database.
                database = SQLiteDatabase.openDatabase(path, password, null,
                        openFlags, new CompatibilityHook());

                return database;
            } catch (Exception compatibilityException) {
                // Both errors go into the message, but only the compatibility exception becomes
                // the cause.
                String message = String.format("Failed to open database '%s'. Migration error: %s. Compatibility mode error: %s.",
                        databaseName, migrationException.getMessage(), compatibilityException.getMessage());
                throw new MigrationException(message, compatibilityException);
            }
        }
    }


    public static boolean needsMigration(String databaseName) {
        return !isMigrated(databaseName);
    }
}
