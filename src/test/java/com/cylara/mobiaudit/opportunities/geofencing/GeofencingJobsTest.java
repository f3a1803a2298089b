package com.cylara.mobiaudit.opportunities.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;

import androidx.fragment.app.Fragment;
import app.sync.SyncManager;
import server.StandInServer;

/** Geofencing from MobiAudit's start against the stand-in server (alice). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GeofencingJobsTest {

    private static String url;
    private MobiAudit audit;
    private Profile profile;

    @BeforeClass
    public static void startServer() throws Exception {
        url = StandInServer.startForApp();
    }

    /** Adds alice, puts the device at the Capitol and starts the app (its first sync included). */
    private void start() throws Exception {
        for (Profile p : ProfileStore.getInstance().getProfileList()) {
            p.setActive(false);
        }
        SyncManager.getInstance();
        SyncManager.reset();
        InboxManager.reset();
        profile = ProfileStore.getInstance().getProfile(ProfileStore.getInstance().createProfile("alice", "alice-pass", url));
        Location here = new Location("gps");
        here.setLatitude(38.8899);
        here.setLongitude(-77.0091);
        ((MobiAuditApplication) RuntimeEnvironment.getApplication()).geoBroker.latestLocation = here;
        audit = Robolectric.buildActivity(MobiAudit.class).setup().get();
        waitFor(() -> !InboxManager.getInstance().loading && !SyncManager.getInstance().syncing);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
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
        waitFor(() -> shadowOf(manager).getNotification(12352) != null);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_oo_geofencing", "off").commit();
        service.onDestroy();
        assertEquals(GeoFencingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
