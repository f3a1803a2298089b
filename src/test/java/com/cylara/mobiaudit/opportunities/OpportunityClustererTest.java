package com.cylara.mobiaudit.opportunities;

import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpportunityClustererTest {

    private static MailboxRow row(String point) {
        MailboxRow row = new MailboxRow();
        row.setGeography(point);
        return row;
    }

    @Test
    public void nearbyOpportunitiesShareOneMarkerAndAFarOneGetsItsOwn() throws Exception {
        List<GoogleMap> maps = new ArrayList<>();
        new SupportMapFragment().getMapAsync(maps::add);
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = maps.get(0);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.75, -73.98), 12f));

        OpportunitiesFragment host = new OpportunitiesFragment();
        host.googleMap = map;
        OpportunityClusterer clusterer = new OpportunityClusterer(RuntimeEnvironment.getApplication());
        clusterer.setFragment(host);
        clusterer.allRows.add(row("POINT (-73.9800 40.7500)"));
        clusterer.allRows.add(row("POINT (-73.9810 40.7505)"));
        clusterer.allRows.add(row("POINT (-118.24 34.05)"));
        clusterer.setActive(true);

        until(() -> map.getMarkers().size() >= 2);
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        int near = clusterer.getGroup(markers.get(0)).markers.size();
        int far = clusterer.getGroup(markers.get(1)).markers.size();
        assertEquals(2, near);
        assertEquals(1, far);
        assertTrue(markers.get(0).getPosition().longitude > -74 && markers.get(1).getPosition().longitude < -118);
    }
}
