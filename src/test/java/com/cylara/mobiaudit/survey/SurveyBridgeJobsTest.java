package com.cylara.mobiaudit.survey;

import static com.cylara.mobiaudit.AppTestSupport.fix;
import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.FileStore;
import com.cylara.mobiaudit.model.ProfileStore;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Paths;

import app.storage.FileUtils;
import server.StandInServer;

/** Jobs of the survey page's bridge inside a survey opened from the synced inbox. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SurveyBridgeJobsTest {
    private static String url;
    /**
     * Overwritten by every open() call, so a test must open the survey before reading it.
     */
    private static String profileId;

    @BeforeClass
    public static void server() throws Exception {
        url = StandInServer.startForApp();
    }

    /** alice's app after its first sync; the inbox's Open button on survey 5001, then the start dialog's Start. */
    private static SurveyActivity open() throws Exception {
        MobiAudit audit = AppTestSupport.startWith("alice", "alice-pass", url);
        // The first active profile after alice's sync; its id keys the per-profile files checked
        // later.
        profileId = ProfileStore.getInstance().getActiveProfiles().get(0).getId();
        return AppTestSupport.openSurvey(audit, "5001");
    }

    private static ShadowWebView web(SurveyActivity activity) {
        // The shadow exposes the last evaluated script, the last loaded URL and the registered
        // JavaScript interfaces.
        return shadowOf(activity.webView);
    }

    private static MobiAuditJSStuff bridge(SurveyActivity activity) {
        return AppTestSupport.bridge(activity, "MobiAudit");
    }

    private static String last(SurveyActivity activity) {
        // String.valueOf turns a missing script into "null", so the startsWith polls below return
        // false instead of throwing before the callback arrives.
        return String.valueOf(web(activity).getLastEvaluatedJavascript());
    }

    /** The page sets a custom property (named by the survey's mapping), changes it, and reads the survey's properties back. */
    @Test
    public void customPropertiesUpdatedAndRead() throws Exception {
        SurveyActivity activity = open();
        MobiAuditJSStuff page = bridge(activity);
        // The mapping comes from the synced survey and links property id 12 to the name Colour.
        assertEquals("[{\"propertyId\":\"12\",\"propertyName\":\"Colour\"}]", page.getCustomPropertiesMapping());
        page.updateCustomProperties("[{\"propertyID\":\"12\",\"value\":\"blue\"}]");
        // A second update for the same propertyID replaces the value, so the read below shows only
        // green.
        page.updateCustomProperties("[{\"propertyID\":\"12\",\"value\":\"green\"}]");
        // The result is asynchronous and is tagged with request id 5, which is how the poll tells
        // it apart from other callbacks.
        page.getCustomProperties(5, "5001");
        until(() -> last(activity).startsWith("OSMCallback(5,"));
        // In the callback the id comes back as a number and gains surveyInstanceID and
        // propertyName, and the JSON is escaped inside a JavaScript string.
        assertEquals("OSMCallback(5,true,\"[{\\\"propertyID\\\":12,\\\"value\\\":\\\"green\\\",\\\"surveyInstanceID\\\":\\\"5001\\\","
                + "\\\"propertyName\\\":\\\"Colour\\\"}]\");", last(activity));
        page.saveInbox();
        // The stored inbox uses different keys (id, name, value) from the ones the page sends.
        assertTrue(FileStore.readInboxData(profileId).contains("\"instanceCustomProperties\":[{\"id\":\"12\",\"name\":\"Colour\",\"value\":\"green\"}]"));
        // An empty instance id makes the callback report false with an error message.
        page.getCustomProperties(6, "");
        until(() -> last(activity).startsWith("OSMCallback(6,"));
        assertTrue(last(activity), last(activity).startsWith("OSMCallback(6,false,") && last(activity).contains("Invalid argument!"));
    }

    private static void grantLocation() {
        // Both permissions are granted, because the bridge's location calls need them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The page's GPS button (MobiAudit.getLocation) and the Geo bridge's current position. */
    @Test
    public void gpsFixInsideTheSurvey() throws Exception {
        grantLocation();
        SurveyActivity activity = open();
        fix(47.25, 8f);
        // In these results the longitude is always 8.5 and the accuracy is the 8f given to fix.
        assertTrue(bridge(activity).getLocation(), bridge(activity).getLocation().startsWith("{latitude:47.25,longitude:8.5,accuracy:8.0,timestamp:"));
        ((GeoBroker) web(activity).getJavascriptInterface("Geo")).getCurrentLocation();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web(activity).getLastLoadedUrl(), web(activity).getLastLoadedUrl().startsWith("javascript:geo.gotCurrentPosition(47.25,8.5, 0.0,8.0,"));
    }

    /** The page's accurate-fix button: no GPS answers 4 at once; with GPS the dialog waits for the accuracy and answers 2 with the fix,
     *  and waits on when the screen is recreated. */
    @Test
    public void accurateFixInsideTheSurvey() throws Exception {
        grantLocation();
        SurveyActivity activity = open();
        // With no GPS feature the request is answered at once with status 4 and no dialog.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        bridge(activity).getAccurateLocationFix(3, 20, 60);
        assertEquals("OSMCallback(3,4);", last(activity));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        bridge(activity).getAccurateLocationFix(4, 20, 60);
        // Idling lets the dialog fragment commit, so the tag lookup can find it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("LocationFixDialog"));
        fix(46.0, 90f);
        // An accuracy of 90 is worse than the required 20, so no new callback runs and the last
        // script is still request 3's.
        assertEquals("OSMCallback(3,4);", last(activity));
        fix(46.1, 12f);
        // An accuracy of 12 meets 20, so request 4 gets status 2 with the fix, and the dialog is
        // removed.
        assertTrue(last(activity), last(activity).startsWith("OSMCallback(4,2,\"{latitude:46.1,longitude:8.5,accuracy:12.0,timestamp:"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LocationFixDialog"));

        // The screen recreated while the dialog waits (a turn is handled in place; a change of language or theme is not):
        // the dialog comes back with its accuracy and keeps waiting.
        bridge(activity).getAccurateLocationFix(5, 20, 60);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating the activity rebuilds the fragment, so the restored dialog is found among the
        // shown dialogs by its requiredAccuracy view.
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog restored = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.requiredAccuracy) != null) restored = d;
        }
        assertNotNull(restored);
        // The restored dialog still shows the required accuracy of 20 from request 5.
        assertTrue(((TextView) restored.findViewById(R.id.requiredAccuracy)).getText().toString().contains(" 20"));
    }

    /** The synced resource document: listed and read through the bridge, opened in a viewer through the app's FileProvider. */
    @Test
    public void resourceDocumentReadAndOpened() throws Exception {
        SurveyActivity activity = open();
        MobiAuditJSStuff page = bridge(activity);
        assertTrue(page.getResources().contains("\"guid\":\"R-STORES\""));
        Resource res = new Gson().fromJson(page.getResource("R-STORES"), Resource.class);
        assertTrue(FileUtils.readFileText(res.getFilename()).startsWith("StoreID"));
        // An unknown guid gives an empty string, not null.
        assertEquals("", page.getResource("R-NONE"));
        // as on a device, the app's external folder (Android/data/<package>) lies under the external storage
        String external = activity.getExternalFilesDir(null).getPath();
        // The path is cut at "/Android/data/" so that the external storage root lies above the
        // app's folder.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(external.substring(0, external.indexOf("/Android/data/"))));
        assertTrue(page.viewResource("R-STORES"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/csv", view.getType());
        // The provider must be registered under the app's authority before the viewer's content
        // URI can be queried.
        Robolectric.buildContentProvider(FileProvider.class).create(activity.getPackageManager()
                .resolveContentProvider("com.NEWmobiAudit.provider", PackageManager.GET_META_DATA));
        try (Cursor c = activity.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("R-STORES.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The reported size equals the file's length, and the resource's filename is relative
            // to the storage root directory.
            assertEquals(new File(FileUtils.getRootDir(), res.getFilename()).length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // For an unknown resource viewResource returns false.
        assertFalse(page.viewResource("R-NONE"));
    }

    /** The page writes its attachment keys, reads them (with their page addresses and as the API list), deletes one; its diagnostic log. */
    @Test
    public void attachmentsUpdatedAndReadAndLogsWritten() throws Exception {
        SurveyActivity activity = open();
        MobiAuditJSStuff page = bridge(activity);
        page.setAttachmentKeysJSON("{\"a1\":{\"id\":\"a1\",\"qid\":\"q4\",\"originalName\":\"q4_shop.jpg\",\"type\":\"image\"}}");
        // Each key gains an address built from the content provider URL, the profile, the instance
        // and the attachment id.
        assertTrue(page.getAttachmentKeysJSON().contains("\"urlForSurveyWebView\":\"" + MobiAuditBaseApplication.getContentProviderUrl() + "/attachment/" + profileId + "/5001/a1\""));
        page.getAttachments(8, "5001");
        until(() -> last(activity).startsWith("OSMCallback(8,"));
        // In the API list, FileName is originalName without its extension: "q4_shop.jpg" becomes
        // "q4_shop".
        assertTrue(last(activity), last(activity).startsWith("OSMCallback(8,true,\"[{\\\"SurveyInstanceID\\\":\\\"5001\\\",\\\"AttachmentID\\\":\\\"a1\\\",\\\"FileName\\\":\\\"q4_shop\\\""));
        page.deleteImage("a1");
        // Deleting flags the key as deleted but keeps it in the JSON.
        assertTrue(page.getAttachmentKeysJSON().contains("\"deleted\":true"));
        page.writeToBlackBox("GPS", "fix refused");
        // Log entries are tab-separated, starting with the survey instance id and the tag the page
        // passed.
        assertTrue(AuditLog.readLog(profileId).contains("5001\tGPS\t"));
    }
}
