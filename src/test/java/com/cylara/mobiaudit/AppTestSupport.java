/*
 * Drives the app the way a user and the survey page would, for Robolectric tests where background
 * work reports back through the main looper. Setup goes through reset, then start or startWith,
 * then addProfile, each waiting with until for the inbox-loading and syncing flags to drop. Later
 * helpers assume exactly one active profile and whichever fragment the previous step left in
 * fragment_container. Survey helpers open SurveyActivity through the inbox's click handling, call
 * the page's bridge objects directly and hand the activity result back to MobiAudit. ProfileStore,
 * InboxManager and SyncManager are singletons that persist between tests, so reset and start clear
 * them first.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import app.profile.SettingsFragment;
import app.sync.SyncManager;
import app.ui.inbox.SurveyInboxFragment;

/** What the job tests share: the app started with one user's profile, the main looper run until a condition holds, a survey opened. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs the main looper (AsyncTask results post to it) until the condition holds; fails after 30 seconds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time because the loop really sleeps, letting other threads
        // finish. Each pass drains the main looper before checking the condition.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The failure message reports the profile count and the inbox and sync flags, the
            // states most waits depend on.
            assertTrue("timed out: profiles " + ProfileStore.getInstance().getProfileCount() + ", inbox loading "
                    + InboxManager.getInstance().loading + ", syncing " + SyncManager.getInstance().syncing,
                    System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Leaves no profile active and resets the inbox and sync managers (their singletons outlive a test). */
    public static void reset() {
        for (Profile p : ProfileStore.getInstance().getProfileList()) {
            p.setActive(false);
        }
        // Calls getInstance first so an instance exists when reset runs.
        SyncManager.getInstance();
        SyncManager.reset();
        InboxManager.reset();
    }

    /** Adds the user's profile (the active one), starts MobiAudit and waits for its inbox load and first sync. */
    public static MobiAudit startWith(String user, String password, String url) throws Exception {
        reset();
        // Created directly in the store, without the add-profile form and its check, so a password
        // the server rejects can still be stored.
        ProfileStore.getInstance().createProfile(user, password, url);
        MobiAudit audit = Robolectric.buildActivity(MobiAudit.class).setup().get();
        // The wait ends only once neither the inbox load nor the sync is running.
        until(() -> !InboxManager.getInstance().loading && !SyncManager.getInstance().syncing);
        return audit;
    }

    /** MobiAudit started from the launcher with no profile left over, the permissions it asks for granted. */
    public static MobiAudit start() {
        // Iterates over a copy so deleting profiles does not change the list being walked.
        for (Profile left : new java.util.ArrayList<>(ProfileStore.getInstance().getProfileList())) {
            ProfileStore.getInstance().deleteProfile(left.getId()); // the singleton outlives the test before
        }
        reset();
        // Grants everything in MobiAuditSettings.REQUIRED_PERMISSIONS before the activity is
        // built, so it starts with those permissions held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MobiAuditSettings.REQUIRED_PERMISSIONS.toArray(new String[0]));
        // A launcher intent naming MobiAudit in the com.NEWmobiAudit package, as the home screen
        // would send it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.NEWmobiAudit", MobiAudit.class.getName());
        return Robolectric.buildActivity(MobiAudit.class, launcher).setup().get();
    }

    /** Fills the add-profile screen (url null keeps the URL field as it is) and taps its Save. */
    public static void submit(MobiAudit activity, String user, String password, String url) {
        // Expects the add-profile fragment in fragment_container, as it is after the Add profile
        // button.
        android.view.View form = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ((EditText) form.findViewById(R.id.profileAddUsername)).setText(user);
        ((EditText) form.findViewById(R.id.profileAddPassword)).setText(password);
        if (url != null) {
            ((EditText) form.findViewById(R.id.profileURL)).setText(url);
        }
        // Save is a menu item, not a button on the form.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
    }

    /** Adds the user's profile as a new user does (launcher, Add profile, the form, Save) and waits for the inbox. */
    public static MobiAudit addProfile(String user, String password, String url) throws Exception {
        final MobiAudit activity = start();
        activity.findViewById(R.id.button_add_profile).performClick();
        // Runs the transaction that shows the form before submit looks for its fields.
        shadowOf(Looper.getMainLooper()).idle();
        submit(activity, user, password, url);
        // A count of exactly one means the save created the profile, since start removed any
        // earlier ones.
        until(() -> ProfileStore.getInstance().getProfileCount() == 1 && !InboxManager.getInstance().loading
                && !SyncManager.getInstance().syncing);
        return activity;
    }

    /** Sets a list setting on the settings screen (menu Settings), then goes back to the inbox (menu Inbox). */
    public static void set(MobiAudit audit, String key, String value) {
        shadowOf(audit).clickMenuItem(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceScreen screen = ((SettingsFragment) audit.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .getPreferenceScreen();
        ((ListPreference) screen.findPreference(key)).setValue(value);
        // Going back to the inbox leaves the inbox fragment in fragment_container, which
        // openSurvey expects.
        shadowOf(audit).clickMenuItem(R.id.menu_inbox);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The active profile (the one startWith or addProfile added). */
    public static Profile profile() {
        // Takes the first active profile; this throws if none is active, as after reset alone.
        return ProfileStore.getInstance().getActiveProfiles().get(0);
    }

    public static SurveyActivity openSurvey(MobiAudit audit, String surveyId) throws Exception {
        return openSurvey(audit, surveyId, false);
    }

    /** Opens the active profile's survey as the inbox does: its Open button, the start dialog's Start (or Practice and
     *  its confirmation), the activity started. */
    public static SurveyActivity openSurvey(MobiAudit audit, String surveyId, boolean practice) throws Exception {
        SurveyInboxFragment inbox = (SurveyInboxFragment) audit.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A button with the Open id, the survey as its tag and the inbox fragment as its listener
        // reproduces a row's Open click without finding the row in the list.
        Button open = new Button(audit);
        open.setId(R.id.surveyOpen);
        open.setTag(InboxManager.getInstance().getInbox(profile().getId()).getSurveyById(surveyId));
        open.setOnClickListener(inbox);
        open.performClick();
        // The start dialog appears through a fragment transaction, so its tag is polled rather
        // than read at once.
        until(() -> audit.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG") != null);
        DialogFragment start = (DialogFragment) audit.getSupportFragmentManager().findFragmentByTag("START_SURVEY_DIALOG");
        start.getView().findViewById(practice ? R.id.buttonPractice : R.id.buttonStart).performClick();
        if (practice) {
            shadowOf(Looper.getMainLooper()).idle();
            // Practice asks for confirmation first; its positive button then starts the survey.
            DialogFragment confirm = (DialogFragment) audit.getSupportFragmentManager().findFragmentByTag("CONFIRM_PRACTICE");
            ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric records the started intent instead of running it, so the activity is built
        // here from that intent.
        Intent started = shadowOf(audit).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SurveyActivity.class, started).setup().get();
    }

    /** The survey page's bridge object of that name ("MobiAudit", "MobiAuditSurvey"). */
    @SuppressWarnings("unchecked")
    public static <T> T bridge(SurveyActivity survey, String name) {
        // Unchecked cast: the caller's type must match the object registered under that name, or a
        // ClassCastException arises where the result is used.
        return (T) shadowOf((WebView) survey.findViewById(R.id.webView1)).getJavascriptInterface(name);
    }

    /** The page's Finish (or Suspend) with these answers, as www/index.html calls the bridges. */
    public static void finish(SurveyActivity survey, String answers, boolean finish) {
        MobiAuditJSStuff page = bridge(survey, "MobiAudit");
        if (finish) {
            // Finish marks the survey complete and asks for submission; suspend only increments
            // the suspend counter.
            AppTestSupport.<Survey>bridge(survey, "MobiAuditSurvey").setStat("complete");
            page.setShouldSubmitOnCompleted(true);
        } else {
            page.incrementSuspendCounter();
        }
        // Answers and view state are set before the two saves, so both are saved before finish.
        page.setSurveyXML(answers);
        page.overwriteViewState("{\"scroll\":0}");
        page.saveInbox();
        page.saveSessionData();
        page.finish();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's Finish (or Suspend); the screen's result then goes back to MobiAudit as Android hands it, and MobiAudit
     *  reads the inbox again and syncs. */
    public static void close(MobiAudit audit, SurveyActivity survey, String answers, boolean finish) throws Exception {
        finish(survey, answers, finish);
        // Passes the survey's own intent, result code and result data back to MobiAudit, as
        // Android would when the survey returns.
        shadowOf(audit).receiveResult(survey.getIntent(), shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        until(() -> !InboxManager.getInstance().loading && !SyncManager.getInstance().syncing);
    }

    /** The survey page's answer to its call number cb, as OSMCallback(cb, ok, text) hands it over. */
    public static String answer(WebView web, int cb, boolean ok) throws Exception {
        // For example, cb 3 with ok true gives the head OSMCallback(3,true, .
        String head = "OSMCallback(" + cb + "," + ok + ",";
        // Waits on the call number alone, so a wrong ok flag fails the assert below instead of
        // timing out.
        until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("OSMCallback(" + cb + ","));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith(head));
        // Drops the head and the last two characters, so a call such as OSMCallback(3,true,"x");
        // yields the JSON string "x", which Gson decodes.
        return new Gson().fromJson(js.substring(head.length(), js.length() - 2), String.class);
    }

    /** A platform GPS fix (GeoBroker's legacy locator: Play services are missing here), after the failed Play services
     *  connection has arrived from its thread and past the listeners' 3 s interval. */
    public static void fix(double lat, float accuracy) throws Exception {
        // About half a second of real time with the looper drained, so the failed Play services
        // connection posted from its thread can arrive.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Then 4 s of looper time, which is past the listeners' 3 s interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        // The longitude is fixed at 8.5; only the latitude and accuracy come from the caller.
        l.setLongitude(8.5);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // Both the wall time and the elapsed realtime of the fix are set to now.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
