/*
 * Appends timestamped location rows to the tracking table through a database handle it receives,
 * and closes that handle on request.
 */
package app.database;

import android.content.ContentValues;
import android.location.Location;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import app.storage.DateUtils;

public class GeoTrackingWriter {
    private final SQLiteDatabase database;

    public GeoTrackingWriter(SQLiteDatabase dbHandler) {
        this.database = dbHandler;
    }

    public void close() {
        database.close();
    }

    /**
     * A null argument leaves its columns out, so they are stored as NULL; the time is the current
     * moment formatted by DateUtils, not the location's own fix time.
     */
    public void logLocation(Location currentLocation, String type, String surveyId) {
        ContentValues track = new ContentValues();

        if(type != null){
            track.put("type", type);
        }

        track.put("time", DateUtils.formatUsDateTime(new Date()));

        if (currentLocation != null) {
            track.put("lat", currentLocation.getLatitude());
            track.put("lon", currentLocation.getLongitude());
            track.put("accuracy", currentLocation.getAccuracy());
        }

        if(surveyId != null){
            track.put("surveyid", surveyId);
        }

        database.insert("tracking", null, track);
    }
}
