/*
 * Checks that the location tracking service records fixes only while it runs. The test grants
 * location permissions and creates a profile, then starts the service under Robolectric. It feeds
 * two fixes before destroying the service and one after. It then reads the profile's SQLCipher
 * tracking database, opened with that profile's password, and compares the type and latitude of
 * every row.
 */
package com.cylara.mobiaudit.tracking;

import static com.cylara.mobiaudit.AppTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileStore;

import app.database.GeoTrackingDatabase;

import net.sqlcipher.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Route tracking: points go into the profile's tracking database while the service runs, none after it stops. */
@RunWith(RobolectricTestRunner.class)
public class GeoTrackingServiceTest {

    @Test
    public void pointsRecordedWhileRunningAndNotAfterStop() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ProfileStore store = ProfileStore.getInstance();
        String id = store.createProfile("bob", "bob-pass", "https://localhost");
        // Creates the service and delivers one start command, with flags 0 and start id 1.
        ServiceController<GeoTrackingService> service = Robolectric.buildService(GeoTrackingService.class).create().startCommand(0, 1);
        fix(47.25, 10f);
        fix(47.3, 10f);
        service.destroy();
        // This fix comes after the service is destroyed, so 47.5 must not appear in the rows.
        fix(47.5, 10f);

        Profile profile = store.getProfile(id);
        Cursor c = new GeoTrackingDatabase(RuntimeEnvironment.getApplication(), id)
                .getWritableDatabase(profile.getGeoTrackingDBPassword()).rawQuery("SELECT type, lat FROM tracking", new String[0]);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getString(0)).append(' ').append(c.getString(1)).append(';');
        }
        c.close();
        // Three rows are expected: type S with no latitude, then 47.25 with an empty type (a null
        // type would print as "null"), then type F at 47.3.
        assertEquals("S null; 47.25;F 47.3;", rows.toString());
    }
}
