/*
 * Checks that settings change the running app, that each user guide loads its page and that the
 * tour mode works, and that the app's texts switch to a language downloaded for a user. Tests
 * reuse LockScreenTest's startWithProfile to get an app with one profile. restart resets
 * InboxManager and builds a new MobiAudit to act as the next app start. Settings change through
 * AppTestSupport.set. Effects are read from the fragment in the main container, from started and
 * stopped services, and from sync progress broadcasts counted by a receiver.
 */
package com.cylara.mobiaudit;

import app.sync.SyncProgressDialog;
import static com.cylara.mobiaudit.AppTestSupport.set;
import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.belrivio.UserGuideDialogFragment;
import com.cylara.mobiaudit.belrivio.UserGuideDialogJSStuff;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import app.i18n.RemoteLocalizationStore;
import app.inbox.adapter.CityAdapter;
import app.inbox.adapter.NoLocationAdapter;
import app.profile.SettingsFragment;
import app.sync.SyncManager;

/** Settings taking effect, the user guides with the tour, and the app's texts in English and a downloaded language. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsGuidesTextsTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for all tests in the class.
        server.StandInServer.startForApp();
    }

    private static Fragment current(MobiAudit audit) {
        return audit.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static MobiAudit restart() {
        // Only InboxManager is reset, so ProfileStore's profiles and the saved preferences carry
        // into the new start.
        InboxManager.reset();
        return Robolectric.buildActivity(MobiAudit.class).setup().get();
    }

    @Test
    public void eachSettingTakesEffect() throws Exception {
        // The other test class is used only for its helpers and its controller and activity
        // fields.
        LockScreenTest app = new LockScreenTest();
        app.startWithProfile();
        MobiAudit audit = app.audit;
        // a check box tapped on its row stays as tapped when the list binds the row again (a scroll, a change)
        shadowOf(audit).clickMenuItem(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) current(audit);
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        ListView list = settings.getView().findViewById(android.R.id.list);
        // The key at position 5 is asserted first, so a reorder of the settings fails here instead
        // of tapping another row.
        assertEquals("pref_inbox_notifications", ((Preference) rows.getItem(5)).getKey());
        View row = rows.getView(5, null, list);
        row.performClick();
        // The default of true means false can only come from the tap having written the
        // preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(audit).getBoolean("pref_inbox_notifications", true));
        // Rebinding passes the same view as convertView, as the list does on a scroll, and the box
        // must still show the saved value.
        rows.getView(5, row, list);
        assertFalse(((CheckBox) row.findViewById(android.R.id.checkbox)).isChecked());

        set(audit, "pref_inbox_view", "basic");
        // The basic inbox view uses NoLocationAdapter and the normal view uses CityAdapter.
        assertTrue(((app.ui.inbox.SurveyInboxFragment) current(audit)).getListAdapter() instanceof NoLocationAdapter);
        set(audit, "pref_inbox_view", "normal");
        assertTrue(((app.ui.inbox.SurveyInboxFragment) current(audit)).getListAdapter() instanceof CityAdapter);

        // Cleared so the next started service can only be one this setting started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        set(audit, "pref_oo_geofencing", "on");
        assertEquals(GeoFencingService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        set(audit, "pref_oo_geofencing", "off");
        // Turning the setting off stops the same service.
        assertEquals(GeoFencingService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // each sync sends progress broadcasts: they tell whether a start synced by itself
        final int[] progressed = {0};
        // Registered on the application, so broadcasts are counted whichever activity is running.
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                progressed[0]++;
            }
        }, new android.content.IntentFilter(SyncProgressDialog.BROADCAST_SYNC_INTENT_ACTION),
                android.content.Context.RECEIVER_NOT_EXPORTED);
        set(audit, "pref_auto_sync", "off");
        until(() -> !SyncManager.getInstance().syncing); // a sync the earlier steps started may still run
        // The count is reset only after the earlier sync has ended, so its broadcasts cannot add
        // to it.
        progressed[0] = 0;
        MobiAudit quiet = restart();
        until(() -> !InboxManager.getInstance().loading && !SyncManager.getInstance().syncing);
        // With automatic sync off, the new start sent no progress broadcast.
        assertEquals(0, progressed[0]);
        set(quiet, "pref_auto_sync", "on");
        restart();
        // With it on, the next start syncs by itself.
        until(() -> progressed[0] > 0);
    }

    private static void openGuide(MobiAudit audit, Runnable open, String page, boolean tour) throws Exception {
        open.run();
        shadowOf(Looper.getMainLooper()).idle();
        // Each guide is shown as a dialog fragment tagged "dialog".
        UserGuideDialogFragment dialog = (UserGuideDialogFragment) audit.getSupportFragmentManager().findFragmentByTag("dialog");
        // The WebView is taken from the fragment's view when it has one, otherwise from its
        // Dialog.
        WebView web = dialog.getView() != null ? (WebView) dialog.getView().findViewById(R.id.webView1)
                : (WebView) dialog.getDialog().findViewById(R.id.webView1);
        String url = "file:///android_asset/www/userguide/" + page + "-en.html";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        if (tour) {
            // The object the app registered in the WebView under the name MobiAudit; the test
            // calls it as the page's script would.
            UserGuideDialogJSStuff bridge = (UserGuideDialogJSStuff) shadowOf(web).getJavascriptInterface("MobiAudit");
            bridge.takeATour();
            // A second request: the store still ends with three profiles afterwards.
            bridge.takeATour();
        }
        dialog.dismiss();
        // Dismissed and idled so the next guide's lookup by tag finds the new dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachUserGuideOpensAndStartsTheTour() throws Exception {
        LockScreenTest app = new LockScreenTest();
        Profile alice = app.startWithProfile();
        final MobiAudit audit = app.audit;
        openGuide(audit, () -> shadowOf(audit).clickMenuItem(R.id.menu_about), "about", false);
        openGuide(audit, audit::showSettingsInstructions, "surveysettings", false);
        openGuide(audit, () -> shadowOf(audit).clickMenuItem(R.id.menu_user_guide), "userguide", false);
        // the add-profile screen's Tour mode opens the profile guide, whose "Take a tour" starts the tour
        openGuide(audit, () -> {
            shadowOf(audit).clickMenuItem(R.id.menu_profiles);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(audit).clickMenuItem(R.id.menu_add_profile);
            shadowOf(Looper.getMainLooper()).idle();
            current(audit).getView().findViewById(R.id.take_a_tour).performClick();
        }, "profile", true);
        assertTrue(MobiAuditBaseApplication.isTourShown());
        // One user profile plus the two tour profiles.
        assertEquals(3, ProfileStore.getInstance().getProfileCount());
        // The tour deactivates the user's own profile.
        assertFalse(ProfileStore.getInstance().getProfile(alice.getId()).getActive());
        // the tour inbox shows the demo account's two surveys
        until(() -> !SyncManager.getInstance().syncing && "Inbox (2)".equals(audit.getTitle().toString()));

        // the next start of the app ends the tour: both tour profiles go, alice stays
        restart();
        // The restart just before this ends the tour.
        assertFalse(MobiAuditBaseApplication.isTourShown());
        assertEquals(1, ProfileStore.getInstance().getProfileCount());
        assertEquals(alice.getId(), ProfileStore.getInstance().getProfileList().get(0).getId());
    }

    @Test
    public void theAppIsInEnglishThenInTheLanguageDownloadedForTheUser() throws Exception {
        java.lang.reflect.Field store = RemoteLocalizationStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        // Clears the singleton so the language list is fetched again from the server.
        store.set(null, null);
        RemoteLocalizationStore.getInstance().getSupportedLanguages();
        LockScreenTest app = new LockScreenTest();
        app.startWithProfile("alice", "alice-pass");
        // The count suffix is stripped, so "Inbox (4)" becomes "Inbox".
        assertEquals("Inbox", app.audit.getTitle().toString().replaceAll(" \\(.*", ""));
        // Waits until the server's language list has arrived and includes "de".
        until(() -> RemoteLocalizationStore.getInstance().getSupportedLanguages().contains("de"));
        // Deleted so the next profile is the only one.
        ProfileStore.getInstance().deleteProfile(ProfileStore.getInstance().getActiveProfiles().get(0).getId());

        app.startWithProfile("bob", "bob-pass");
        // Reopening the inbox sets the title again, now in the new user's language.
        shadowOf(app.audit).clickMenuItem(R.id.menu_inbox);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Posteingang", app.audit.getTitle().toString().replaceAll(" \\(.*", ""));
    }
}
