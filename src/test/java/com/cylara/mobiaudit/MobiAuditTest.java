/*
 * Runs MobiAudit's main flows in Robolectric: the first start with no profile, adding a profile
 * with its validation errors, opening, accepting and declining surveys, the profile list, and
 * leaving add-profile during its check. AppTestSupport starts the activity, fills and saves the
 * add-profile form and polls conditions. The helpers here read visible texts from a view tree or
 * the latest dialog, find the fragment in the main container, and find survey rows and models by
 * id. Survey state comes from InboxModel's singleton, so waits poll it together with SyncManager's
 * syncing flag until the server round trips settle.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.addProfile;
import static com.cylara.mobiaudit.AppTestSupport.start;
import static com.cylara.mobiaudit.AppTestSupport.submit;
import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.model.ProfileStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;


import app.profile.AddProfileFragment;
import app.sync.SyncManager;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt first breaks the stand-in server's JDK TLS
public class MobiAuditTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for all tests in the class.
        server.StandInServer.startForApp();
    }

    /**
     * Returns what a user could see: a hidden view adds nothing, and neither do its children. For
     * example, a visible group with a visible "A" and a gone "B" gives "A\n".
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static String dialogTexts() {
        // Empty when no dialog has been shown, so the contains checks fail instead of throwing.
        return ShadowDialog.getLatestDialog() == null ? "" : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static Fragment current(MobiAudit activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The inbox row the app's own adapter makes for the survey. */
    private static View row(MobiAudit activity, String surveyId) {
        android.widget.ListAdapter adapter = activity.inboxFragment.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not surveys are skipped, and only a matching id builds a row.
            if (item instanceof com.cylara.mobiaudit.dao.Survey && surveyId.equals(((com.cylara.mobiaudit.dao.Survey) item).getId())) {
                return adapter.getView(i, null, activity.inboxFragment.getListView());
            }
        }
        // Fails with the id named instead of passing a bad position to getView.
        throw new AssertionError("no row for " + surveyId);
    }

    @Test
    public void firstStartAddsAProfileAndOpensTheInbox() throws Exception {
        final MobiAudit activity = start();
        String screen = texts(activity.getWindow().getDecorView());
        // The whole screen text is the failure message, so a failed check shows what was on
        // screen.
        assertTrue(screen, screen.contains("Add a profile to get your surveys.") && screen.contains("Add profile"));
        activity.findViewById(R.id.button_add_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(activity) instanceof AddProfileFragment);

        submit(activity, "alice", "", null);
        shadowOf(Looper.getMainLooper()).idle();
        // This error appears without a wait, after a single idle.
        assertTrue(dialogTexts(), dialogTexts().contains("Please fill in all fields."));
        submit(activity, "alice", "alice-pass", "not a url");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts(), dialogTexts().contains("The server URL is not valid."));
        submit(activity, "alice", "wrong", "https://www.fieldvisits.example");
        // A wrong password needs the server's answer, so the dialog is polled for.
        until(() -> dialogTexts().contains("Wrong user name or password."));
        // No profile is stored after any of the three refusals.
        assertEquals(0, ProfileStore.getInstance().getProfileCount());

        submit(activity, "alice", "alice-pass", null);
        // The inbox only shows once the profile is stored, the inbox has loaded, the sync has
        // ended and surveys exist.
        until(() -> ProfileStore.getInstance().getProfileCount() == 1 && !InboxManager.getInstance().loading
                && !SyncManager.getInstance().syncing && !InboxModel.getInstance().getAllSurveys().isEmpty());
        assertTrue(current(activity) instanceof app.inbox.adapter.InboxFragment);
        screen = texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Inbox"));
    }

    @Test
    public void inboxOpensAcceptsAndDeclinesSurveys() throws Exception {
        final MobiAudit activity = addProfile("alice", "alice-pass", null);
        // The server's data for this account must hold both surveys.
        assertTrue(surveyById("5001") != null && surveyById("5002") != null);

        // Open → StartSurveyDialog → Start starts SurveyActivity with the survey's extras
        row(activity, "5001").findViewById(R.id.surveyOpen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the start instead of launching SurveyActivity.
        Intent survey = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.cylara.mobiaudit.survey.SurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals("5001", survey.getStringExtra("EXTRAKEY_SURVEY_ID"));
        // The default of true makes the check fail when the extra is missing, so the extra must be
        // present and false.
        assertTrue(!survey.getBooleanExtra("EXTRAKEY_PRACTICE", true));

        // accept the one that needs acceptance: the sync brings it back accepted
        row(activity, "5002").findViewById(R.id.surveyAccept).performClick();
        // All three must hold: the sync ended, the model has surveys again, and 5002 no longer
        // needs acceptance.
        until(() -> !SyncManager.getInstance().syncing && !InboxModel.getInstance().getAllSurveys().isEmpty()
                && !surveyById("5002").isAcceptanceRequired());

        // decline with a reason: the survey leaves the inbox
        activity.declineSurvey(surveyById("5001"));
        shadowOf(Looper.getMainLooper()).idle();
        // The reason field is found as the first EditText in the dialog's view tree.
        View input = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) firstOf(input, EditText.class)).setText("Store closed");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The declined survey is gone from the model, not just hidden from the list.
        until(() -> surveyById("5001") == null);
    }

    /**
     * Linear search of the model; returns null when the id is absent.
     */
    private static com.cylara.mobiaudit.dao.Survey surveyById(String id) {
        for (com.cylara.mobiaudit.dao.Survey s : InboxModel.getInstance().getAllSurveys()) {
            if (id.equals(s.getId())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Depth-first, and the view itself counts as the first candidate; returns null when nothing
     * matches.
     */
    private static View firstOf(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = firstOf(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void profileListActivatesEditsAndDeletes() throws Exception {
        final MobiAudit activity = addProfile("alice", "alice-pass", null);
        shadowOf(activity).clickMenuItem(R.id.menu_profiles);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = ((app.profile.ProfileListFragment) current(activity)).getListView();
        View row = list.getAdapter().getView(0, null, list);
        ((android.widget.CompoundButton) row.findViewById(R.id.status_switch)).performClick();
        // Switching the row's status off deactivates the only profile.
        assertTrue(ProfileStore.getInstance().getActiveProfiles().isEmpty());
        shadowOf(activity).clickMenuItem(R.id.menu_portal); // no portal for the deactivated profile
        assertTrue(!(activity.activeFragment instanceof com.cylara.maj.view.WebFragment));
        ((android.widget.CompoundButton) row.findViewById(R.id.status_switch)).performClick();
        // Switching it on again reactivates the profile.
        assertEquals(1, ProfileStore.getInstance().getActiveProfiles().size());

        shadowOf(Looper.getMainLooper()).idle();
        // The list is fetched again after idling instead of reusing the earlier reference.
        list = ((app.profile.ProfileListFragment) current(activity)).getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The current fragment is the failure message, so a wrong screen is named.
        assertTrue(String.valueOf(current(activity)), current(activity) instanceof app.profile.ProfileEditFragment);
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        shadowOf(Looper.getMainLooper()).idle();
        activity.recreate(); // the system recreates the screen (e.g. its language changes) while the question shows
        shadowOf(Looper.getMainLooper()).idle();
        // After the recreation the confirmation is taken as the latest dialog.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ProfileStore.getInstance().getProfileCount());
        // From here on the dialog's owner activity is checked instead of the original reference.
        MobiAudit recreated = (MobiAudit) confirm.getOwnerActivity();
        assertTrue(current(recreated) instanceof app.profile.ProfileListFragment);

        // the new empty inbox's button answers
        shadowOf(recreated).clickMenuItem(R.id.menu_inbox);
        shadowOf(Looper.getMainLooper()).idle();
        // performClick returns true only if a click listener ran, so this asserts that the button
        // is wired.
        assertTrue(current(recreated).getView().findViewById(R.id.button_add_profile).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(recreated) instanceof AddProfileFragment);
    }

    /** Leaving the add-profile screen while the server is asked cancels that try; back on it, Save adds the profile. */
    @Test
    public void addProfileLeftDuringItsCheckIsAddedOnReturn() throws Exception {
        // Starts a first activity with no profile; the test then works in a second one built on
        // the next line.
        start();
        ActivityController<MobiAudit> app = Robolectric.buildActivity(MobiAudit.class).setup();
        app.get().findViewById(R.id.button_add_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        submit(app.get(), "alice", "alice-pass", null);
        // A full leave and return while the first save is being checked with the server.
        app.pause().stop().restart().resume();
        submit(app.get(), "alice", "alice-pass", null);
        // Exactly one profile: the left try added nothing, and the second Save added the profile.
        until(() -> ProfileStore.getInstance().getProfileCount() == 1);
    }
}
