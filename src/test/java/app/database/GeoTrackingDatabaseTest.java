/*
 * Checks that the tracking service stops itself when the profile's tracking database was created
 * with a key other than the profile's own.
 */
package app.database;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoTrackingDatabaseTest {

    @Test
    public void trackingDatabaseUnderAnotherKeyIsRefusedAndTrackingStops() {
        // Location permission is granted so the test does not depend on a missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ProfileStore store = ProfileStore.getInstance();
        String id = store.createProfile("bob", "bob-pass", "https://localhost");
        Profile profile = store.getProfile(id);
        // The profile gets its own tracking key first. The database is then created with a
        // different key and closed, so the two no longer match.
        profile.initGeoTrackingDBPassword();
        new GeoTrackingDatabase(RuntimeEnvironment.getApplication(), id).getWritableDatabase("another-key").close();

        // Creating the service is all the test does. The assertion requires that the service has
        // stopped itself by then.
        GeoTrackingService service = Robolectric.buildService(GeoTrackingService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
