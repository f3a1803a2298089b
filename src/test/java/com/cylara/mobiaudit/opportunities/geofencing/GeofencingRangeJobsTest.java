/*
 * Checks geofencing's three-mile range. A GeoFencingService is created and started directly, then
 * fed three GPS fixes, while notification 12352 is watched as it is posted, posted again on the
 * silent channel, and withdrawn. AppTestSupport.startWith logs in and syncs first, so the
 * opportunities the fence loads are on hand.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;

import com.cylara.mobiaudit.AppTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import server.StandInServer;

/** Geofencing's range (3 miles) from MobiAudit's start against the stand-in server (alice). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GeofencingRangeJobsTest {

    /**
     * Server address, set once for the class by startServer.
     */
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        url = StandInServer.startForApp();
    }

    /**
     * Builds a Location from provider "gps" with only latitude and longitude set; every other
     * field keeps its default.
     */
    private static Location at(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    @Test
    public void notifiesNearAnOpportunityRepostsItSilentlyAndWithdrawsItOutOfRange() throws Exception {
        AppTestSupport.startWith("alice", "alice-pass", url);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        GeoFencingService service = Robolectric.buildService(GeoFencingService.class).create().startCommand(0, 1).get();
        // Near the Capitol's opportunity: the fence loads the opportunities around, then notifies.
        service.onLocationChanged(at(38.8950, -77.0091));
        // The first notification follows the fence's load of nearby opportunities, hence the wait.
        AppTestSupport.until(() -> shadowOf(manager).getNotification(12352) != null);
        assertEquals("MA_GEO_FENCING", shadowOf(manager).getNotification(12352).getChannelId());

        // A later fix (after the 25 s throttle) a little further on, still near it: posted again, on the silent channel.
        service.lastUpdateTime = 0;
        // A step of 0.001° of latitude is about 111 m, still well inside three miles of the
        // Capitol.
        service.onLocationChanged(at(38.8960, -77.0091));
        assertEquals("MA_GEO_FENCING_SILENT", shadowOf(manager).getNotification(12352).getChannelId());

        // A later fix (after the 25 s throttle) four miles north: out of range, the notification goes.
        service.lastUpdateTime = 0;
        // The step of 38.95 − 38.895 = 0.055° is about 6.1 km, or 3.8 miles, which is beyond the
        // three-mile range.
        service.onLocationChanged(at(38.95, -77.0091));
        assertNull(shadowOf(manager).getNotification(12352));
        // The service was built by hand, so onDestroy is called by hand.
        service.onDestroy();
    }
}
