package app.database;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.model.InboxManager;
import database.DatabaseMigrator;

/**
 * Per-profile SQLCipher database whose tables are created, filled and dropped through the static
 * helpers. The schema version stays at 1, so the open-helper callbacks do nothing.
 */
public class ProfileDatabase extends SQLiteOpenHelper {

    private final String profileId;


    public ProfileDatabase(Context context, String profileId) {
        // The file name is the profile id followed by "reldata", e.g. "p42" gives "p42reldata".
        // deleteProfileDatabase builds the same name.
        super(context, databaseFileName(profileId), null, 1);
        this.profileId = profileId;
    }


    /**
     * Executes SQL to create new table with given name and columns.
     *
     * We enclose names in quotes, to use names interpreted as keywords (e.g. "order").
     *
     * @param db        database in which to create the table.
     * @param name      name of the table.
     * @param columns   list of column names.
     */
    public static void createTable(SQLiteDatabase db, String name, ArrayList<String> columns) {

        // Each column is quoted and they are joined with " ,", e.g. [id, order] gives "id"
        // ,"order". No types are declared. An empty list yields "( )", which SQLite rejects.
        String columnList = "";

        for (int i = 0, count = columns.size(); i < count; ++i) {
            if (i > 0) {
                columnList += " ,";
            }

            columnList += quoteIdentifier(columns.get(i));
        }

        String sql = "CREATE TABLE " + quoteIdentifier(name) + " ( " + columnList + " )";

        db.execSQL(sql);
    }

    public static void deleteProfileDatabase(String profileId) {
        Context ctx = MobiAuditBaseApplication.getAppContext();
        ctx.deleteDatabase(databaseFileName(profileId));
    }

    public static void dropTable(SQLiteDatabase db, String name) {
        db.execSQL("DROP TABLE " + quoteIdentifier(name));
    }

    private static String databaseFileName(String profileId) {
        return profileId + "reldata";
    }

    private String getDbPassword() {
        return InboxManager.getInstance().getInbox(profileId).getDbPassResources();
    }

    /**
     * Enclose identifier in quotes, double the quotes in the name itself.
     *
     * @return quoted identifier
     */
    private static String quoteIdentifier(String name) {
        // Doubling embedded quotes keeps a name such as a"b a single identifier: "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private void initCipherLibrary() {
        MobiAuditBaseApplication.initDatabaseLibs(MobiAuditBaseApplication.getAppContext());
    }

    /**
     * Execute INSERT statement with list of values, provided in JSON array. Assumes all values from JSON array in correct order.
     *
     * @param db    database to insert row
     * @param table table to insert
     * @param item  JSON array with values to insert
     * @throws JSONException when a value cannot be read from the JSON array
     */
    public static void insertRow(SQLiteDatabase db, String table, JSONArray item) throws JSONException {
        // No column list is given, so item must match the table's column count and order.
        String sql = "INSERT INTO " + quoteIdentifier(table) + " VALUES (";

        for (int i = 0, count = item.length(); i < count; i++) {
            if (i > 0) {
                sql += ",";
            }

            Object value = item.get(i);

            // Only strings are quoted. Other values, such as numbers, booleans or JSON null, are
            // appended in their toString form.
            if (value instanceof String) {
                sql += quoteValue((String) value);
            } else {
                sql += value;
            }
        }

        sql += " )";

        db.execSQL(sql);
    }

    private static String quoteValue(String value) {
        // Single quotes inside the value are doubled, so it's becomes 'it''s'.
        return "'" + (value).replace("'", "''") + "'";
    }

    public static boolean tableExists(SQLiteDatabase db, String name) {
        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE name=?", new String[]{ name });
        boolean result = c.getCount() == 1;
        c.close();
        return result;
    }

    public SQLiteDatabase openReadable() {
        // The cipher libraries must be loaded before the password-taking open call.
        initCipherLibrary();

        try {
            return super.getReadableDatabase(getDbPassword());
        }
        catch (Exception e) {
            // The migrator's handle is returned only when the open fails and the migrator flags
            // this file. Any other failure is rethrown unchanged.
            if (DatabaseMigrator.needsMigration(getDatabaseName())) {
                return DatabaseMigrator.openReadOnly(getDatabaseName(), getDbPassword());
            }

            throw e;
        }
    }

    public SQLiteDatabase openWritable() {
        initCipherLibrary();

        try {
            return super.getWritableDatabase(getDbPassword());
        }
        catch (Exception e) {
            // Same rule as openReadable: unflagged files rethrow the original exception.
            if (DatabaseMigrator.needsMigration(getDatabaseName())) {
                return DatabaseMigrator.openReadWrite(getDatabaseName(), getDbPassword());
            }

            throw e;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
