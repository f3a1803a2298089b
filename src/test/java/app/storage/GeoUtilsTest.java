/*
 * Checks that GeoUtils.distanceMiles gives the distance in miles between two fixes, and zero for a
 * fix measured against itself.
 */
package app.storage;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoUtilsTest {

    @Test
    public void distanceBetweenTwoFixesIsInMiles() {
        Location london = new Location("gps");
        london.setLatitude(51.5074);
        london.setLongitude(-0.1278);
        Location paris = new Location("gps");
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        // The two cities are about 343 km apart, which is roughly 213.5 miles. The one-mile
        // tolerance absorbs differences between earth models.
        assertEquals(213.5, GeoUtils.distanceMiles(london, paris), 1.0);
        assertEquals(0.0, GeoUtils.distanceMiles(paris, paris), 1e-9);
    }
}
