/*
 * Exercises the application's GeoBroker on the platform location providers once the location
 * permissions are granted. start subscribes, a fix then reaches the change listener and becomes
 * the current location, and stop unsubscribes so later fixes are ignored.
 */
package com.cylara.mobiaudit.geolocation;

import static com.cylara.mobiaudit.AppTestSupport.fix;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;

import com.cylara.mobiaudit.MobiAuditApplication;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Location without Play services: GeoBroker falls back to the platform's providers. */
@RunWith(RobolectricTestRunner.class)
public class GeoBrokerTest {

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void fixFromThePlatformReachesTheListenerAndTheCurrentLocation() throws Exception {
        // The test uses the broker held by the application rather than a new one, so it checks the
        // shared instance.
        GeoBroker broker = ((MobiAuditApplication) RuntimeEnvironment.getApplication()).geoBroker;
        final ArrayList<Location> got = new ArrayList<>();
        broker.setChangeListener(got::add);
        broker.start();
        // fix delivers a platform location whose latitude the assertions read back.
        fix(47.25, 8f);
        assertEquals(1, got.size());
        assertEquals(47.25, got.get(0).getLatitude(), 1e-9);
        // getCurrentLocationN returns the fix the listener received, so both come from the same
        // platform update.
        assertEquals(47.25, broker.getCurrentLocationN().getLatitude(), 1e-9);
        broker.stop();
        fix(47.5, 8f);
        // The count stays at 1, so after stop the listener no longer receives fixes.
        assertEquals(1, got.size());
    }
}
