/*
 * Creates and opens a per-profile encrypted SQLCipher database with a single tracking table, then
 * wraps the open writable handle in a GeoTrackingWriter. openForProfile takes the password from
 * the profile, initialises the database libraries and opens the helper. Opening falls back to
 * DatabaseMigrator when the normal open fails and the file needs migration. deleteGeoDatabase
 * removes the same file because both build its name from the profile id.
 */
package app.database;

import android.content.Context;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import database.DatabaseMigrator;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class GeoTrackingDatabase extends SQLiteOpenHelper {
    public GeoTrackingDatabase(Context context, String profileId) {
        super(context, geoDatabaseName(profileId), null, 1);
    }

    public static void deleteGeoDatabase(String profileId) {
        MobiAuditBaseApplication.getAppContext().deleteDatabase(geoDatabaseName(profileId));
    }

    private static String geoDatabaseName(String profileId) {
        return "geo" + profileId;
    }

    /**
     * Returns null when the profile has no tracking password, so callers must check for it;
     * otherwise the caller owns the returned writer and should close it.
     */
    public static synchronized GeoTrackingWriter openForProfile(Context c, Profile profile) {
        if (profile.getGeoTrackingDBPassword() == null){
            return null;
        }

        MobiAuditBaseApplication.initDatabaseLibs(c);

        GeoTrackingDatabase db = new GeoTrackingDatabase(c, profile.getId());

        SQLiteDatabase dbHandler = db.getWritableDatabase(profile.getGeoTrackingDBPassword());

        return new GeoTrackingWriter(dbHandler);
    }

    @Override
    public SQLiteDatabase getWritableDatabase(String pass) {
        try {
            return super.getWritableDatabase(pass);
        }
        catch(Exception e) {
            // Only files that DatabaseMigrator flags are reopened through it; any other failure is
            // rethrown unchanged.
            if (DatabaseMigrator.needsMigration(getDatabaseName())) {
                return DatabaseMigrator.openReadWrite(getDatabaseName(), pass);
            }

            throw e;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        String sql = "CREATE TABLE tracking ( time, type, lat, lon, accuracy, surveyid )";
        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
