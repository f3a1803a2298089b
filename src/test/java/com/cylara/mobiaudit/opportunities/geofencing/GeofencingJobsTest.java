package com.cylara.mobiaudit.opportunities.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.opportunities.OpportunitiesJobsTest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;

import androidx.fragment.app.Fragment;
import server.StandInServer;

/** Geofencing from MobiAudit's start against the stand-in server (alice). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GeofencingJobsTest {

    private static String url;
    private MobiAudit audit;

    @BeforeClass
    public static void startServer() throws Exception {
        url = StandInServer.startForApp();
    }

    private void start() throws Exception {
        audit = OpportunitiesJobsTest.startAtTheCapitol(url);
    }

    @Test
    public void geofencingNotifiesNearAnOpportunityAndStopsWhenTurnedOff() throws Exception {
        start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_oo_geofencing", "on").commit();
        assertEquals(GeoFencingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        GeoFencingService service = Robolectric.buildService(GeoFencingService.class).create().startCommand(0, 1).get();
        Location near = new Location("gps");
        near.setLatitude(38.8950);
        near.setLongitude(-77.0091);
        service.onLocationChanged(near);
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        until(() -> shadowOf(manager).getNotification(12352) != null);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_oo_geofencing", "off").commit();
        service.onDestroy();
        assertEquals(GeoFencingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
