/*
 * Tests the portal screen and provides helpers that NativeMapJobsTest reuses: starting the server,
 * opening the portal for a user through the add-profile screen and the menu, and reaching the
 * page's ShadowWebView. The tests check that a good login loads the portal URL with a session
 * cookie. They also check that geolocation is granted only to the portal's own origin. A stored
 * profile whose password the server rejects must show a message bar and load no page.
 */
package com.cylara.maj.view;

import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowWebView;

import server.StandInServer;

/** The portal: opened from MobiAudit's menu, signed in with the profile's session, its companies synced. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebFragmentTest {

    /**
     * Base URL returned by the server; it is public and static because other test classes read it
     * after calling startServer.
     */
    public static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        url = StandInServer.startForApp();
    }

    /** Adds the user's profile on the add-profile screen and opens the portal from the options menu. */
    public static MobiAudit openPortal(String user, String password) throws Exception {
        MobiAudit audit = AppTestSupport.addProfile(user, password, url);
        shadowOf(audit).clickMenuItem(R.id.menu_portal);
        // Runs the posted fragment transaction so the check below sees WebFragment as the active
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audit.activeFragment instanceof WebFragment);
        return audit;
    }

    public static ShadowWebView page(MobiAudit audit) {
        // Looks up the WebView inside the active fragment, so it only works while a WebFragment is
        // active.
        return shadowOf((WebView) audit.activeFragment.getView().findViewById(R.id.webView));
    }

    @Test
    public void portalPageLoadsWithTheSession() throws Exception {
        final MobiAudit audit = openPortal("bob", "bob-pass");
        until(() -> url.equals(page(audit).getLastLoadedUrl()));
        String cookie = CookieManager.getInstance().getCookie(url);
        assertNotNull(cookie);
        // Only a name=value pair is required, not a particular cookie name.
        assertTrue(cookie, cookie.contains("="));
        // the portal's own page gets the location, a page of another site does not
        boolean[] granted = {false, true};
        page(audit).getWebChromeClient().onGeolocationPermissionsShowPrompt(url, (origin, allow, retain) -> granted[0] = allow);
        page(audit).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", (origin, allow, retain) -> granted[1] = allow);
        assertTrue(granted[0]);
        assertFalse(granted[1]);
    }

    @Test
    public void wrongPasswordShowsTheBarInsteadOfThePage() throws Exception {
        // a stored profile whose password the server no longer takes (the add-profile screen refuses a wrong one)
        final MobiAudit audit = AppTestSupport.startWith("bob", "wrong", url);
        shadowOf(audit).clickMenuItem(R.id.menu_portal);
        until(() -> audit.activeFragment instanceof WebFragment && findText(audit.activeFragment.getView(), "Wrong"));
        // The login failed before any load, so the last loaded URL stays null.
        assertEquals(null, page(audit).getLastLoadedUrl());
    }

    /**
     * Depth-first search for a shown TextView containing the text. Buttons and EditTexts match too
     * since they extend TextView, and views hidden themselves or through a parent are skipped by
     * isShown.
     */
    static boolean findText(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && v.isShown()
                && ((android.widget.TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (findText(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
