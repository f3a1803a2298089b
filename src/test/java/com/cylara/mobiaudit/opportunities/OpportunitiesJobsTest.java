/*
 * Drives the opportunity screens in Robolectric after the app has started and synced against the
 * server that StandInServer.startForApp brings up once per class. Each test opens a screen and
 * checks what it shows: the map, a pin's list, the summary page, the apply page, the special
 * report pages and the boot receiver. No JavaScript runs, so each test plays the page's part by
 * calling the Java bridge objects taken from the shadow WebView, then checks the URL loaded in
 * reply. Private fields are read reflectively through field. MethodSorters.NAME_ASCENDING runs the
 * tests in name order, and only the boot-receiver test works without start.
 */
package com.cylara.mobiaudit.opportunities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFancingAutoStartBootReceiver;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;

import androidx.fragment.app.Fragment;
import server.StandInServer;

/** Opportunities from MobiAudit's start against the stand-in server (alice). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OpportunitiesJobsTest {

    /**
     * Server address shared by every test in the class; startServer sets it once before any test
     * runs.
     */
    private static String url;
    /**
     * Set anew by start in each test that calls it; profile supplies the id that the ApplyActivity
     * intents carry.
     */
    private MobiAudit audit;
    private Profile profile;

    @BeforeClass
    public static void startServer() throws Exception {
        url = StandInServer.startForApp();
    }

    /** Starts the app with alice's profile (its first sync included); with no location known yet, the map opens on
     *  the Capitol. */
    private void start() throws Exception {
        audit = AppTestSupport.startWith("alice", "alice-pass", url);
        profile = AppTestSupport.profile();
    }

    /**
     * Each navigation step replaces the fragment in R.id.fragment_container, and callers cast the
     * result to the screen they expect, so arriving at the wrong screen fails with a
     * ClassCastException.
     */
    private Fragment shown() {
        return audit.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * getDeclaredField looks only at the object's runtime class, so a field declared on a
     * superclass throws NoSuchFieldException here.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void theMapShowsTheOpportunitiesNearbyAndAPinTapListsItsOnesThenTheSummary() throws Exception {
        start();
        audit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_opportunities));
        // Idling the main looper runs the fragment transaction that the menu item posted, so
        // shown() then returns the map.
        shadowOf(Looper.getMainLooper()).idle();
        OpportunitiesFragment map = (OpportunitiesFragment) shown();
        // Only opportunities within 90 miles load (Springfield's doesn't); the one alice applied for is gone.
        until(() -> field(map, "googleMap") != null && !((GoogleMap) field(map, "googleMap")).getMarkers().isEmpty());
        GoogleMap googleMap = (GoogleMap) field(map, "googleMap");
        // No loaded row may be instance 9003; the instance id doubles as the failure message.
        for (com.cylara.mobiaudit.opportunities.dao.MailboxRow row : OpportunityManager.getInstance().getRowsForAllProfiles()) {
            assertFalse(row.getSurveyInstanceId(), "9003".equals(row.getSurveyInstanceId()));
        }
        Marker capitol = null;
        for (Marker m : googleMap.getMarkers()) {
            // The pin below latitude 39 is the Capitol's, for example 38.89 is taken and Baltimore
            // at about 39.29 is not; if several pins were below 39, the last one would win.
            if (m.getPosition().latitude < 39) capitol = m;
        }
        assertNotNull(capitol);
        ((GoogleMap.OnMarkerClickListener) field(googleMap, "markerClickListener")).onMarkerClick(capitol);
        // The tap is made by calling the map's stored click listener directly; idling then lets
        // the list fragment replace the map.
        shadowOf(Looper.getMainLooper()).idle();
        OpportunityListFragment list = (OpportunityListFragment) shown();
        ListView listView = list.getListView();
        // The Capitol pin holds a single opportunity.
        assertEquals(1, listView.getAdapter().getCount());

        // getView with a null convertView builds a fresh row, and clicking it opens the summary
        // for row 0.
        listView.getAdapter().getView(0, null, listView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OpportunitySummaryFragment summary = (OpportunitySummaryFragment) shown();
        // The click records the row in the static selectedMailbox, which the summary reads.
        assertEquals("9001", com.cylara.mobiaudit.MobiAuditBaseApplication.selectedMailbox.getSurveyInstanceId());
        WebView page = (WebView) field(summary, "webView");
        assertEquals("file:///android_asset/www/opportunities/oppsSummary.html", shadowOf(page).getLastLoadedUrl());
        // JS doesn't run here: the page asks for the summary and lists the fields it is told of when it has loaded
        OppsSummaryJSStaff bridge = (OppsSummaryJSStaff) shadowOf(page).getJavascriptInterface("MobiAudit");
        // Calling getSummaryXML plays the page's request; the wait below then lasts until the
        // bridge calls back into the page with summaryLoaded.
        bridge.getSummaryXML();
        until(() -> "javascript:summaryLoaded()".equals(shadowOf(page).getLastLoadedUrl()));
        // The fields the page would render come back from the bridge as XML text.
        String fields = bridge.getTheSummaryString();
        assertTrue(fields, fields.contains("<Field name=\"Title\">Store visit - Capitol</Field>")
                && fields.contains("<Field name=\"scriptTitle\">Store visit</Field>"));
    }

    /** ApplyActivity for the instance, as the summary starts it: the server's apply page it loads. */
    private String apply(String instanceId) throws Exception {
        // The extras are the instance id and the profile id, as the summary puts them in its
        // intent.
        Intent intent = new Intent(audit, ApplyActivity.class).putExtra("EXTRAKEY_INSTANCE_ID", instanceId).putExtra("EXTRAKEY_PROFILE_ID", profile.getId());
        // setup() runs create, start and resume; each call overwrites the applyActivity and bridge
        // fields, so tests use them right after the call.
        applyActivity = Robolectric.buildActivity(ApplyActivity.class, intent).setup().get();
        WebView webView = (WebView) field(applyActivity, "webView");
        // String.valueOf turns a URL that is still null into "null", so the check keeps waiting
        // instead of throwing.
        until(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("applyforopp"));
        bridge = (ApplyActivityJSStuff) shadowOf(webView).getJavascriptInterface("MobiAuditApply");
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Set by apply for its caller; a second apply replaces both.
     */
    private ApplyActivity applyActivity;
    private ApplyActivityJSStuff bridge;

    @Test
    public void applyingSucceedsOrIsRefusedAsTheServersPageAnswers() throws Exception {
        start();
        String page = apply("9002");
        // The apply URL carries the instance id and the profile's identity alias as query
        // parameters.
        assertTrue(page, page.endsWith("InstanceID=9002&IdentityAlias=ALIAS-ALICE"));
        // JS doesn't run here: the page's call is made as the page makes it.
        bridge.success();
        // getBooleanExtra defaults to false here, so the second assertion passes only if
        // EXTRAKEY_SUCCESS was set to true.
        assertTrue(applyActivity.isFinishing());
        assertTrue(shadowOf(applyActivity).getResultIntent().getBooleanExtra("EXTRAKEY_SUCCESS", false));

        // The server's page refuses instance 9999, so the failure path is exercised with a fresh
        // activity and bridge.
        apply("9999");
        // The page's bridge calls arrive on a background thread.
        Thread call = new Thread(() -> bridge.fail("{\"message\":\"Opportunity not available\"}"));
        call.start();
        // join makes sure fail has run before the looper is idled, so the dialog it hands to the
        // main thread exists when it is looked up.
        call.join();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Opportunity not available", shadowOf(dialog).getMessage().toString());
        // The negative button dismisses the dialog and finishes the activity.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(applyActivity.isFinishing());
        // The default here is true, so the assertion passes only if the result carries
        // EXTRAKEY_SUCCESS set explicitly to false.
        assertFalse(shadowOf(applyActivity).getResultIntent().getBooleanExtra("EXTRAKEY_SUCCESS", true));
    }

    @Test
    public void specialPagesLoadForTheSurveysClientLocationAndFamily() throws Exception {
        start();
        // expected is indexed by type.ordinal(), so its order must follow the declaration order of
        // SpecialPageType, and a new constant without an entry throws
        // ArrayIndexOutOfBoundsException.
        String[] expected = {"/document.asp?id=12380&MystClientID=7", "wwwQuotaReport/QuotaReport.html?clientid=7&objType=L&objID=10",
                "wwwQuotaReport/QuotaReport.html?clientid=7&objType=L&objID=10&fid=1", "alias=ifield.clt.self.assign&clientId=7",
                "wwwEcsSummayReport/index.html?clientid=7&objType=L&objID=10&fid=1"};
        for (ApplyActivity.SpecialPageType type : ApplyActivity.SpecialPageType.values()) {
            // Every type gets the same client 7, location 10, family 1 and first instance; each
            // URL keeps the subset its type needs, for example the quota report with family adds
            // fid=1 to objID=10.
            Intent intent = new Intent(audit, ApplyActivity.class).putExtra("EXTRA_KET_SPECIAL_PAGE", true)
                    .putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE", type.name()).putExtra("EXTRAKEY_PROFILE_ID", profile.getId())
                    .putExtra("EXTRA_KET_CLIENT_ID", "7").putExtra("EXTRA_KET_LOCATION_ID", "10").putExtra("EXTRA_KET_FAMILY_ID", "1")
                    .putExtra("EXTRA_KET_FIRST_INSTANCE", "5001");
            ApplyActivity page = Robolectric.buildActivity(ApplyActivity.class, intent).setup().get();
            WebView webView = (WebView) field(page, "webView");
            // The wait is only for any URL at all, since each type loads a different page.
            until(() -> shadowOf(webView).getLastLoadedUrl() != null);
            assertTrue(type + " " + shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().contains(expected[type.ordinal()]));
        }
    }

    @Test
    public void bootRestartsGeofencingOnlyWhenItIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted once, so between the two receiver calls only the preference
        // differs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Clearing services started earlier makes getNextStartedService see only what the receiver
        // starts here.
        shadowOf(app).clearStartedServices();
        // commit writes synchronously, so the receiver reads "off" at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_oo_geofencing", "off").commit();
        new GeoFancingAutoStartBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With "off", nothing is started.
        assertNull(shadowOf(app).getNextStartedService());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_oo_geofencing", "on").commit();
        new GeoFancingAutoStartBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With "on", the receiver starts GeoFencingService.
        assertEquals(GeoFencingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
