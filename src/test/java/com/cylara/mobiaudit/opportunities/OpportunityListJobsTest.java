/*
 * Checks the opportunity list that is reached from the map after startup and sync. Tapping the
 * Baltimore pin lists its two opportunities with their logos, and the toolbar's list button lists
 * every loaded opportunity, with a badge equal to their count. title and logo each read one row
 * through the adapter. The marker tap is made by invoking GoogleMap's private click listener, and
 * every fragment change is completed by idling the main looper.
 */
package com.cylara.mobiaudit.opportunities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;

import androidx.core.view.MenuItemCompat;
import server.StandInServer;

/** The opportunity list from the map (alice, device at the Capitol): a pin holding two opportunities, their logos, the list of all. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OpportunityListJobsTest {

    /**
     * Server address, set once for the class by startServer.
     */
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        url = StandInServer.startForApp();
    }

    /**
     * Builds a fresh row view for the position, since convertView is null, and reads its title
     * text.
     */
    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Each call builds a fresh view as title does, so a thumbnail that arrives later shows up in a
     * later call's view, which the wait relies on.
     */
    private static ImageView logo(ListView list, int position) {
        return (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.locationLogo);
    }

    @Test
    public void aPinOfTwoListsBothWithTheirLogosAndTheListButtonListsAll() throws Exception {
        MobiAudit audit = AppTestSupport.startWith("alice", "alice-pass", url);
        audit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_opportunities));
        shadowOf(Looper.getMainLooper()).idle();
        OpportunitiesFragment map = (OpportunitiesFragment) audit.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Three opportunities within 90 miles; the two in Baltimore, 150 m apart, share one pin.
        AppTestSupport.until(() -> map.googleMap != null && map.googleMap.getMarkers().size() == 2
                && OpportunityManager.getInstance().getRowsForAllProfiles().size() == 3);
        // latitude > 39 picks Baltimore, where the harbour and the pier near 39.29 share one pin;
        // the Capitol near 38.89 has the other pin.
        Marker baltimore = null;
        for (Marker m : map.googleMap.getMarkers()) {
            if (m.getPosition().latitude > 39) baltimore = m;
        }
        // GoogleMap keeps its listener in a private field, so the field is read reflectively and
        // invoked as a tap would invoke it.
        Field listener = GoogleMap.class.getDeclaredField("markerClickListener");
        listener.setAccessible(true);
        ((GoogleMap.OnMarkerClickListener) listener.get(map.googleMap)).onMarkerClick(baltimore);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((OpportunityListFragment) audit.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        // The pin's two opportunities are listed with Harbour before Harbour pier.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Store visit - Harbour", title(list, 0));
        assertEquals("Store visit - Harbour pier", title(list, 1));
        assertEquals("Due: 12/31/30", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.duedate)).getText().toString());
        // The Harbour logo comes as a thumbnail from the server (GetThumbnail.asp); the pier has none.
        AppTestSupport.until(() -> logo(list, 0).getDrawable() instanceof BitmapDrawable);
        // The thumbnail arrives from the server as a 160 px wide bitmap.
        assertEquals(160, ((BitmapDrawable) logo(list, 0).getDrawable()).getBitmap().getWidth());
        // A row with a thumbnail is cropped to fill its view; the row without one is left at
        // CENTER.
        assertEquals(ImageView.ScaleType.CENTER_CROP, logo(list, 0).getScaleType());
        assertEquals(ImageView.ScaleType.CENTER, logo(list, 1).getScaleType());

        // Back on the map, satellite is tapped before the map has come back; the map is shown once.
        // Its toolbar shows the list button with the number loaded; it lists every one of them.
        audit.getSupportFragmentManager().popBackStackImmediate();
        // Satellite is clicked before the looper is idled, so the return to the map and the toggle
        // are processed together, and exactly one child fragment must result.
        shadowOf(audit).clickMenuItem(R.id.menu_toggle_satellite);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map.getChildFragmentManager().getFragments().size());
        Menu menu = shadowOf(audit).getOptionsMenu();
        assertNotNull(menu);
        // The list button and badge sit in the menu item's action view; the test waits until both
        // are shown before reading the count.
        View action = MenuItemCompat.getActionView(menu.findItem(R.id.menu_oppos_list));
        AppTestSupport.until(() -> action.findViewById(R.id.buttonList).isShown() && action.findViewById(R.id.opportunitiesBadge).isShown());
        String count = ((TextView) action.findViewById(R.id.opportunitiesBadge)).getText().toString();
        action.findViewById(R.id.buttonList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView all = ((OpportunityListFragment) audit.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        assertEquals(3, all.getAdapter().getCount());
        // The badge text must equal the full list's count, here 3.
        assertEquals(String.valueOf(all.getAdapter().getCount()), count);
        // Joining the titles keeps the check independent of the order of the full list.
        String titles = title(all, 0) + title(all, 1) + title(all, 2);
        assertTrue(titles, titles.contains("Capitol") && titles.contains("Harbour pier"));
    }
}
