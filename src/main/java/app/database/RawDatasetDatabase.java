package app.database;

import android.content.Context;
import android.database.Cursor;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.sql.RawDataSetColumn;
import database.DatabaseMigrator;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

import app.storage.UrlEncoder;

/**
 * Per-profile SQLCipher database of raw datasets at schema version 2. onUpgrade adds the status
 * column to files created at version 1.
 */
public class RawDatasetDatabase extends SQLiteOpenHelper {
    private final String profileId;

    public RawDatasetDatabase(Context context, String profileId) {
        // Raising this version makes the helper call onUpgrade with the file's old version.
        // onUpgrade handles only 1 to 2.
        super(context, databaseFileName(profileId), null, 2);
        this.profileId = profileId;
    }

    /**
     * Executes SQL to create new table with given name and columns.
     *
     * We enclose names in quotes, to use names interpreted as keywords (e.g. "order").
     *
     * @param db        database in which to create the table.
     * @param name      name of the table.
     * @param columns   list of column definitions.
     */
    public static void createTable(SQLiteDatabase db, String name, ArrayList<RawDataSetColumn> columns) {

        // First loop: each column as its quoted name followed by its declared type.
        String columnList = "";

        int i = 0;
        int count = columns.size();
        for (; i < count; ++i) {
            if (i != 0) {
                columnList += " ,";
            }

            RawDataSetColumn column = columns.get(i);

            columnList += (quoteIdentifier(column.getName()) + " " + column.getType());
        }

        // Second loop: an untyped copy of every column except RecordID, named with the "___DM___"
        // prefix, e.g. Name gives "___DM___Name".
        i = 0;
        count = columns.size();
        for (; i < count; ++i) {
            if (!"RecordID".equals(columns.get(i).getName())) {
                columnList += " ," + quoteDataMartColumn(columns.get(i).getName());
            }
        }

        // Every table ends with the untyped mobiauditDatasetStatus column, the same column
        // onUpgrade adds to older tables.
        columnList += ",mobiauditDatasetStatus";

        String sql = "CREATE TABLE " + quoteIdentifier(name) + " ( " + columnList + ")";

        db.execSQL(sql);
    }

    public static void deleteRawDatabase(String profileId) {
        Context ctx = MobiAuditBaseApplication.getAppContext();
        ctx.deleteDatabase(databaseFileName(profileId));
    }

    public static void dropTable(SQLiteDatabase db, String name) {
        db.execSQL("DROP TABLE " + quoteIdentifier(name));
    }

    private static String databaseFileName(String profileId) {
        return profileId + "rawDatasets";
    }

    public static String withDataMartPrefix(String column) {
        return "___DM___" + column;
    }

    private String getPassword() {
        return InboxManager.getInstance().getInbox(profileId).getDbPassResources();
    }

    private static String quoteDataMartColumn(String name) {
        // Repeats the prefix of withDataMartPrefix. Both must change together, or lookups by
        // prefixed name stop matching the created columns.
        return "\"___DM___" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Enclose identifier in quotes, double the quotes in the name itself.
     *
     * @return quoted identifier
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private void initCipherLibrary() {
        MobiAuditBaseApplication.initDatabaseLibs(MobiAuditBaseApplication.getAppContext());
    }

    /**
     * Execute INSERT statement with list of values, provided in JSON array. Assumes all values from JSON array in correct order.
     *
     * @param db      database to insert row
     * @param table   table to insert
     * @param columns columns receiving the values
     * @param item    JSON array with values to insert
     * @throws JSONException when a value cannot be read from the JSON array
     */
    public static void insertRow(SQLiteDatabase db, String table, ArrayList<RawDataSetColumn> columns, JSONArray item)
            throws JSONException {
        // Columns are named explicitly, so item needs one value per entry of columns, in the same
        // order. Table columns left out here, such as the prefixed copies or the status column,
        // get NULL.
        String sql = "INSERT INTO " + quoteIdentifier(table) + " ( ";

        for (int i = 0, count = columns.size(); i < count; i++) {
            if (i != 0) {
                sql += " ,";
            }

            RawDataSetColumn column = columns.get(i);

            sql += quoteIdentifier(column.getName());
        }

        sql += " ) VALUES (";

        for (int i = 0, count = item.length(); i < count; i++) {
            if (i > 0) {
                sql += ",";
            }

            Object value = item.get(i);

            if (value instanceof String) {
                sql += quoteValue((String) value);
            } else {
                sql += value;
            }
        }

        sql += " )";

        db.execSQL(sql);
    }

    private String escapeQuotes(String value) {
        return value.replace("\"", "\"\"");
    }

    private static String quoteValue(String value) {
        return "'" + (value).replace("'", "''") + "'";
    }

    public static boolean tableExists(SQLiteDatabase db, String name) {
        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE name=?", new String[]{ name });
        boolean result = c.getCount() == 1;
        c.close();
        return result;
    }

    public SQLiteDatabase openReadable() {
        initCipherLibrary();

        try {
            return super.getReadableDatabase(getPassword());
        }
        catch (Exception e) {
            if (DatabaseMigrator.needsMigration(getDatabaseName())) {
                return DatabaseMigrator.openReadOnly(getDatabaseName(), getPassword());
            }

            throw e;
        }
    }

    public SQLiteDatabase openWritable() {
        initCipherLibrary();

        try {
            return super.getWritableDatabase(getPassword());
        }
        catch (Exception e) {
            if (DatabaseMigrator.needsMigration(getDatabaseName())) {
                return DatabaseMigrator.openReadWrite(getDatabaseName(), getPassword());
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
        // Only the step from 1 to 2 is handled. Any other version pair leaves the schema
        // unchanged.
        if (oldVersion != 1 || newVersion != 2) {
            return;
        }

        try {
            ArrayList<String> tableNames = new ArrayList<String>();

            // Names are collected and the cursor closed first, so no cursor over sqlite_master is
            // open while the schema changes. The library's own android_metadata table holds no
            // dataset and has no status column, so it is left out.
            Cursor tablesCur = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

            if (tablesCur.moveToFirst()) {
                do {
                    String name = tablesCur.getString(0);

                    if (!"android_metadata".equals(name)) {
                        tableNames.add(name);
                    }
                } while (tablesCur.moveToNext());
            }

            tablesCur.close();

            // setTransactionSuccessful is reached only after every table has been altered and
            // filled.
            db.beginTransaction();

            for (String name : tableNames) {
                db.rawExecSQL("ALTER TABLE " + UrlEncoder.quote(escapeQuotes(name)) + " ADD COLUMN mobiauditDatasetStatus");
                // Copies the existing status column into the new one. Every dataset table must
                // therefore already have a status column, or this statement throws.
                db.rawExecSQL("UPDATE " + UrlEncoder.quote(escapeQuotes(name)) + " SET mobiauditDatasetStatus=status");
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (Exception ex) {
            throw ex;
        }
    }
}
