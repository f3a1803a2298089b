/*
 * Drives the portal page's native bridges the way page script would, against a WebFragment opened
 * through WebFragmentTest's helpers and its server. Each test takes a bridge object from the
 * page's registered JavaScript interfaces and calls it with a numbered request. It then polls with
 * until for the exact script the app evaluates back into the page: RMBridge.onResponse for answers
 * and RMBridge.onEvent for events. The map test reads the GoogleMap from the SupportMapFragment to
 * find marker screen positions and tap them. The push test checks the registration the server
 * recorded and feeds a message through the messaging service.
 */
package com.cylara.maj.view;

import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.fcm.MyFirebaseMessagingService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import app.nativemap.NativeMapBridge;
import app.notifications.NotificationsBridge;
import server.StandInServer;

/** The portal page's native bridges as the page calls them: the map over the page, push registration. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NativeMapJobsTest {
    /**
     * The portal URL, copied from WebFragmentTest once the server has started; portal() waits
     * until the page has loaded exactly this URL.
     */
    private static String url;
    /**
     * Id of the active profile, set by portal(). The push test compares it with the registration
     * the server received and puts it into the push message.
     */
    private static String profileId;

    @BeforeClass
    public static void server() throws Exception {
        // Reuses WebFragmentTest's server start so both classes use the same server.
        // WebFragmentTest.url is only set by that call, so it is copied afterwards.
        WebFragmentTest.startServer();
        url = WebFragmentTest.url;
    }

    /** bob's profile added on the add-profile screen, the portal opened from the menu and loaded with the session. */
    private static MobiAudit portal() throws Exception {
        MobiAudit audit = WebFragmentTest.openPortal("bob", "bob-pass");
        // Read after openPortal, which leaves exactly one profile active.
        profileId = AppTestSupport.profile().getId();
        // The bridges are only called once the portal URL is the page's last load.
        until(() -> url.equals(WebFragmentTest.page(audit).getLastLoadedUrl()));
        return audit;
    }


    /**
     * Sends a down and an up event at the same view coordinates 50 ms apart, sharing one down time
     * as a single gesture does, so the map sees a tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** display shows the map over the page; markers are placed; a marker tap and a map tap reach the page as events; a second
     *  display, hide and destroy are answered. */
    @Test
    public void nativeMapOverThePortalWithMarkersAndClicks() throws Exception {
        MobiAudit audit = portal();
        ShadowWebView page = WebFragmentTest.page(audit);
        NativeMapBridge bridge = (NativeMapBridge) page.getJavascriptInterface("NativeMapBridgeAPI");
        // Request ids 1 to 5 differ so each wait matches only the answer to its own call; the
        // options pass a top of 56.
        bridge.display(1, "{\"top\":56}");
        until(() -> "window.RMBridge && RMBridge.onResponse(1,null,null)".equals(page.getLastEvaluatedJavascript()));
        assertEquals(View.VISIBLE, audit.activeFragment.getView().findViewById(R.id.nativeMapContainer).getVisibility());
        SupportMapFragment fragment = (SupportMapFragment) audit.getSupportFragmentManager().findFragmentById(R.id.mapFragmentContainer);
        // One-element array so the getMapAsync lambda can store the map; it is only read after
        // later until calls have run the looper.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);

        bridge.addMarkers(2, "{\"markers\":[{\"id\":\"s1\",\"latitude\":39.78,\"longitude\":-89.65},"
                + "{\"id\":\"s2\",\"latitude\":-33.9,\"longitude\":18.4}]}");
        // Both conditions must hold before the markers are read, so the wait covers the answer and
        // the two markers together.
        until(() -> "window.RMBridge && RMBridge.onResponse(2,null,null)".equals(page.getLastEvaluatedJavascript())
                && map[0].getMarkers().size() == 2);
        List<Marker> markers = map[0].getMarkers();
        // The markers may come back in either order; s2 is the only one with a negative latitude
        // (-33.9 against 39.78), so this check picks it either way.
        Marker s2 = markers.get(0).getPosition().latitude < 0 ? markers.get(0) : markers.get(1);
        // Converts the marker's position to pixel coordinates in the map view so the tap lands on
        // it.
        Point at = map[0].getProjection().toScreenLocation(s2.getPosition());
        tap(fragment.getView(), at.x, at.y);
        until(() -> "window.RMBridge && RMBridge.onEvent(\"NativeMap.MarkerClick\",{\"clicked\":[\"s2\"]})".equals(page.getLastEvaluatedJavascript()));
        // A tap at pixel (1, 1), away from both markers, must arrive as a map click. Only the
        // prefix is matched because the latitude depends on the projection.
        tap(fragment.getView(), 1, 1);
        until(() -> String.valueOf(page.getLastEvaluatedJavascript()).startsWith("window.RMBridge && RMBridge.onEvent(\"NativeMap.MapClick\",{\"latitude\":"));

        // Displayed again, hidden and destroyed: each call is answered.
        bridge.display(3, "{\"top\":56}");
        until(() -> "window.RMBridge && RMBridge.onResponse(3,null,null)".equals(page.getLastEvaluatedJavascript()));
        bridge.hide(4, "undefined");
        until(() -> "window.RMBridge && RMBridge.onResponse(4,null,null)".equals(page.getLastEvaluatedJavascript()));
        // Hiding leaves the container GONE, not just INVISIBLE.
        assertEquals(View.GONE, audit.activeFragment.getView().findViewById(R.id.nativeMapContainer).getVisibility());
        bridge.destroy(5);
        until(() -> "window.RMBridge && RMBridge.onResponse(5,null,null)".equals(page.getLastEvaluatedJavascript()));
    }

    /** The page registers for push: the installation's token reaches the server for the active profile and the page gets it,
     *  then the profile's push messages. */
    @Test
    public void pushRegistrationFromThePortalReachesTheServer() throws Exception {
        // On a device the manifest's FirebaseInitProvider does this; Robolectric creates no providers.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        MobiAudit audit = portal();
        ShadowWebView page = WebFragmentTest.page(audit);
        NotificationsBridge bridge = (NotificationsBridge) page.getJavascriptInterface("NotificationsBridgeApi");
        bridge.isNotificationsAvailable(6);
        // The availability answer is the quoted string "true", not a JSON boolean.
        until(() -> "window.RMBridge && RMBridge.onResponse(6,null,\"true\")".equals(page.getLastEvaluatedJavascript()));
        bridge.register(7);
        // The token is not known in advance, so the wait needs a recorded registration and only
        // the head of the answer to call 7.
        until(() -> !StandInServer.registrations().isEmpty()
                && String.valueOf(page.getLastEvaluatedJavascript()).startsWith("window.RMBridge && RMBridge.onResponse(7,null,"));
        JsonObject registration = StandInServer.registrations().get(0);
        assertEquals(profileId, registration.get("profile").getAsString());
        // The token the page received must be the same one sent to the server.
        assertTrue(page.getLastEvaluatedJavascript().contains(registration.get("registration").getAsString()));

        // a push message for the profile is handed to the open page
        Bundle message = new Bundle();
        // The message carries the active profile's id; the job value w-2 is what the page's event
        // is checked for.
        message.putString("profile_id", profileId);
        message.putString("job", "w-2");
        // A service instance is built and created, then its onMessageReceived is called directly
        // with the Bundle wrapped in a RemoteMessage.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        until(() -> String.valueOf(page.getLastEvaluatedJavascript()).startsWith("window.RMBridge && RMBridge.onEvent(\"NotificationApi.MessageReceived\"")
                && page.getLastEvaluatedJavascript().contains("w-2"));
    }
}
