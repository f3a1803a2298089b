/*
 * Runs the main activity against a test server and checks each sync path from start to finish. It
 * covers the sync after the first load, the menu and pull-to-refresh syncs, survey downloads with
 * their prototypes and resources, version conflicts and each way of resolving them, practice runs,
 * error reporting, and creating a survey from a template. The helpers act out what a user would do
 * and end by waiting until loading and syncing have both stopped. The server starts once for the
 * whole class, and app state is reset before every test.
 */
package app.sync;

import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.ErrorDialogFragment;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.common.ShowTextActivity;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.FileStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import androidx.fragment.app.DialogFragment;
import app.storage.StorageRouter;
import app.ui.inbox.SurveyInboxFragment;
import server.StandInServer;

/** The sync jobs, from MobiAudit's start, against the stand-in server (bob's surveys). */
@RunWith(RobolectricTestRunner.class)
// Without this, Robolectric puts Conscrypt first among the security providers: the JDK TLS of the stand-in server
// then fails to initialise (Conscrypt's EC parameters refuse binary curves), and each request of the app hangs.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncJobsTest {

    /**
     * The server's base address, shared by all tests because the server starts once per class.
     */
    private static String url;
    private MobiAudit audit;
    private Profile profile;
    /**
     * The first progress line of each sync broadcast, in arrival order. Tests clear it before the
     * sync they check.
     */
    private final List<String> steps = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        url = StandInServer.startForApp();
    }

    @Before
    public void reset() {
        AppTestSupport.reset();
    }

    /** Adds the profile, starts the app (which loads the inboxes and syncs) and waits for that sync. */
    private void start(String password, String serverUrl) throws Exception {
        String id = ProfileStore.getInstance().createProfile("bob", password, serverUrl);
        profile = ProfileStore.getInstance().getProfile(id);
        // The receiver is registered before the activity starts, so the first sync's broadcasts
        // are caught too. As a non-exported receiver it sees only this app's broadcasts.
        MobiAuditBaseApplication.getAppContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts on this action without a first line are ignored.
                if (intent.getStringExtra(SyncProgressDialog.BROADCAST_SYNC_LINE1) != null) {
                    steps.add(intent.getStringExtra(SyncProgressDialog.BROADCAST_SYNC_LINE1));
                }
            }
        }, new IntentFilter(SyncProgressDialog.BROADCAST_SYNC_INTENT_ACTION), Context.RECEIVER_NOT_EXPORTED);
        // setup takes the activity through create, start and resume before the wait begins.
        audit = Robolectric.buildActivity(MobiAudit.class).setup().get();
        waitForSync();
    }

    private void waitForSync() throws Exception {
        // Checking both flags stops the wait from ending in the gap between the inbox load and the
        // sync that follows it.
        until(() -> !InboxManager.getInstance().loading && !SyncManager.getInstance().syncing);
    }

    private VersionConflictDialog waitForConflictDialog() throws Exception {
        // The dialog may appear only after some sync steps have run, so the test polls for its
        // tag.
        until(() -> audit.getSupportFragmentManager().findFragmentByTag("VersionConflictDialog") != null);
        return (VersionConflictDialog) audit.getSupportFragmentManager().findFragmentByTag("VersionConflictDialog");
    }

    /** The option picked in the conflict dialog, and Select. */
    private android.app.Dialog select(int option) throws Exception {
        android.app.Dialog dialog = waitForConflictDialog().getDialog();
        // Clicks the option's view and then Select. idle runs the work those clicks posted to the
        // main looper, such as showing the confirmation.
        dialog.findViewById(option).performClick();
        dialog.findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The inbox's Resolve, then the option chosen. */
    private void resolve(int option) throws Exception {
        audit.findViewById(R.id.messageVersionConflictButton).performClick();
        choose(option);
    }

    /** The option and Select; a kept version is then confirmed: its box ticked and Confirm. */
    private void choose(int option) throws Exception {
        select(option);
        // Skip has no confirmation. Every other option needs its box ticked before Confirm does
        // anything.
        if (option != R.id.buttonSkip) {
            confirmation().findViewById(R.id.checkBox).performClick();
            confirmation().findViewById(R.id.buttonOk).performClick();
        }
        waitForSync();
    }

    private android.app.Dialog confirmation() {
        // Looked up on every call, because the confirmation fragment exists only after Select.
        return ((DialogFragment) audit.getSupportFragmentManager().findFragmentByTag("TAG_CONFIRM_VERSION_CONFLICT")).getDialog();
    }

    private Survey survey(String id) {
        // Read from the inbox on every call, so the result reflects the latest sync rather than an
        // object kept from earlier.
        return InboxManager.getInstance().getInbox(profile.getId()).getSurveyById(id);
    }

    /** Saved on the device through the survey page (Suspend). */
    private void save(String id, String answer) throws Exception {
        // The XML carries the answer, so later assertions can find it in the stored file or on the
        // server.
        AppTestSupport.close(audit, AppTestSupport.openSurvey(audit, id), "<Survey answer=\"" + answer + "\"/>", false);
    }

    /** Saved on the server by another device. */
    private void savedElsewhere(String id, String lastSaved) {
        // Posts straight to the server with a newer lastSaved, so the device's copy becomes out of
        // date. The body is URL-encoded XML whose answer is elsewhere, which later assertions look
        // for.
        ServerApi.buildSurveyPostRequest(profile, "username=bob&password=bob-pass&SurveyInstanceID=" + id + "&lastSaved=" + lastSaved
                + "&survey=%3CSurvey%20answer%3D%22elsewhere%22%2F%3E").post();
    }

    @Test
    public void syncsAfterFirstLoadAndByHandShowingEachStep() throws Exception {
        start("bob-pass", url);
        assertNotNull(survey("6001"));
        // containsAll ignores order and any extra steps. The full list is printed if the assertion
        // fails.
        assertTrue(steps.toString(), steps.containsAll(java.util.Arrays.asList("Getting the inbox", "Sending surveys",
                "Getting surveys", "Getting resources")));
        // An empty error map means no sync step failed. The map is printed if the assertion fails.
        assertTrue(String.valueOf(SyncManager.getInstance().errors), SyncManager.getInstance().errors.isEmpty());

        steps.clear();
        // The menu item goes through the same handler as a tap. executePendingTransactions makes
        // the dialog fragment findable by tag at once.
        audit.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_sync));
        audit.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(audit.getSupportFragmentManager().findFragmentByTag("SYNC_DIALOG"));
        waitForSync();
        assertTrue(steps.contains("Getting the inbox"));
        // The progress dialog has been removed by the time the sync ends.
        assertNull(audit.getSupportFragmentManager().findFragmentByTag("SYNC_DIALOG"));

        // A pull on the inbox list: the spinner turns and its listener re-draws the inbox, which starts a sync (done here
        // as the listener does: a simulated drag didn't reach it under Robolectric); the sync's end stops the spinner.
        steps.clear();
        audit.swipeRefreshLayout.setRefreshing(true);
        audit.refreshInbox();
        // The sync must already be running when refreshInbox returns.
        assertTrue(SyncManager.getInstance().syncing);
        waitForSync();
        assertTrue(steps.contains("Getting the inbox"));
        assertFalse(audit.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void downloadsSurveyWithProtoAndResourcesAndOpensIt() throws Exception {
        start("bob-pass", url);
        Survey survey = survey("6001");
        // The survey file, its prototype and a resource must all be on the device after the first
        // sync. The resource must also be non-empty.
        assertTrue(FileStore.readSurvey(profile.getId(), "6001").contains("<"));
        assertNotNull(FileStore.openProtoReader(profile.getId(), "P200"));
        assertTrue(StorageRouter.fileFor(false, profile.getId() + "/Resources/R-STORES.txt").length() > 0);

        audit.openSurvey(survey, false, false, null);
        // The shadow records the intent rather than starting the activity, so the test can check
        // its target and extras.
        Intent started = shadowOf(audit).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("6001", started.getStringExtra("EXTRAKEY_SURVEY_ID"));
    }

    @Test
    public void versionConflictSkippedKeptFromServerAndKeptFromDevice() throws Exception {
        start("bob-pass", url);
        // Saved by another device after this one downloaded it (never saved then), then here: the sync that follows the
        // return to the inbox is a manual one, with no dialog host, so the conflict is skipped and the inbox says so.
        savedElsewhere("6003", "2025-01-01T00:00:00");
        save("6003", "mine");
        // The conflict was left unresolved, and the device copy still counts as saved with changes
        // to send.
        assertTrue(SyncManager.getInstance().wasSkipped);
        assertTrue(survey("6003").getSaved());

        // Skip changes nothing: the survey is still marked saved.
        resolve(R.id.buttonSkip);
        assertTrue(survey("6003").getSaved());

        // the dialog names the survey as the inbox does; a Cancel on the confirmation leaves the choice open
        audit.findViewById(R.id.messageVersionConflictButton).performClick();
        android.app.Dialog dialog = select(R.id.buttonServer);
        // The conflict text gives the survey name and its location on separate lines.
        assertEquals("Survey \nFuel station check\n\nLocation\nCapitol Fuel",
                ((TextView) dialog.findViewById(R.id.versionConflictInfo)).getText().toString());
        confirmation().findViewById(R.id.buttonCancel).performClick();
        // idle lets the cancel take effect before the sync flag and the dialog are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SyncManager.getInstance().syncing);
        assertTrue(dialog.isShowing());
        // This time the server copy is confirmed. The device takes the server's lastSaved and body
        // and drops its own changes.
        choose(R.id.buttonServer);
        assertFalse(survey("6003").getSaved());
        assertEquals("2025-01-01T00:00:00", survey("6003").lastSaved);
        assertTrue(FileStore.readSurvey(profile.getId(), "6003").contains("elsewhere"));

        // A newer save on the server and a new save here set up a second conflict.
        savedElsewhere("6003", "2025-01-02T00:00:00");
        save("6003", "mine");
        // Keeping the device copy sends it to the server and clears the saved flag.
        resolve(R.id.buttonLocal);
        assertFalse(survey("6003").getSaved());
        // The device's copy is now the server's: saved again, its sync finds no conflict.
        save("6003", "mine again");
        assertFalse(SyncManager.getInstance().wasSkipped);
        // Reads the server's copy to confirm that the device's latest answers reached it.
        assertTrue(ServerApi.getSurveyXml(profile, "6003", "2").contains("mine again"));
    }

    /** A practice run of a survey with saved answers, to its end: the real survey keeps its answers and its place in the
     *  inbox, and the next sync posts the real answers only. */
    @Test
    public void practiceLeavesTheRealSurveyAsItWas() throws Exception {
        start("bob-pass", url);
        save("6001", "mine");
        int surveys = InboxManager.getInstance().getInbox(profile.getId()).getSurveys().size();
        SurveyActivity practice = AppTestSupport.openSurvey(audit, "6001", true);
        MobiAuditJSStuff page = AppTestSupport.bridge(practice, "MobiAudit");
        assertEquals("true", page.isInPracticeMode());
        // The practice page receives an empty survey XML, not the saved answers.
        assertEquals("", page.getSurveyXML());
        AppTestSupport.close(audit, practice, "<Survey answer=\"practice\"/>", true);
        assertEquals(3455, shadowOf(practice).getResultCode());
        // The survey count, the local file and the server copy are all unchanged, so the practice
        // answers went nowhere.
        assertEquals(surveys, InboxManager.getInstance().getInbox(profile.getId()).getSurveys().size());
        assertTrue(FileStore.readSurvey(profile.getId(), "6001").contains("mine"));
        assertTrue(ServerApi.getSurveyXml(profile, "6001", "2").contains("mine"));
    }

    /** The inbox's banner opens the errors dialog; its "more" link, the one returned. */
    private View assertErrorDialogSays(String text, String code) {
        // Takes the first list in the error map and its first item. Each test that uses this
        // produces a single failure.
        ArrayList<ErrorItem> items = SyncManager.getInstance().errors.values().iterator().next();
        assertEquals(text, items.get(0).toString());
        if (code != null) {
            // When code is null, the error's message is not checked.
            assertEquals(code, items.get(0).getError().getMessage());
        }
        assertEquals(View.VISIBLE, audit.messageSyncErrors.getVisibility());
        audit.findViewById(R.id.messageSyncErrorsButton).performClick();
        // idle runs the fragment transaction the click posted, so the dialog can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        ErrorDialogFragment dialog = (ErrorDialogFragment) audit.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG");
        android.widget.TextView row = dialog.getDialog().findViewById(R.id.error_text);
        assertEquals(text, row.getText().toString());
        return dialog.getDialog().findViewById(R.id.more);
    }

    @Test
    public void wrongPasswordEndsInErrorsDialog() throws Exception {
        start("not-bobs", url);
        // An error from wrong credentials has no details, so its "more" link is hidden.
        assertEquals(View.GONE, assertErrorDialogSays("Wrong user name or password.", "ERROR_AUTHENTIVATION_FAILURE").getVisibility());
    }

    /** The details behind "More details" open in their own screen and are copied. */
    @Test
    public void serverDownEndsInErrorsDialog() throws Exception {
        // Nothing listens on that port, so every connection fails.
        start("bob-pass", "https://localhost:1");
        TextView more = (TextView) assertErrorDialogSays("Unable to connect to the server. Please try again.", null);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("More details", more.getText().toString());
        more.performClick();
        Intent details = shadowOf(audit).getNextStartedActivity();
        assertEquals(ShowTextActivity.class.getName(), details.getComponent().getClassName());
        String message = details.getStringExtra("EXTRA_MESSAGE");
        assertEquals("java.net.ConnectException: Connection refused", message); // as ExceptionFormatter writes it
        ClipboardManager clipboard = (ClipboardManager) audit.getSystemService(Context.CLIPBOARD_SERVICE);
        // Opening the details also puts their text on the clipboard.
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ShowTextActivity screen = Robolectric.buildActivity(ShowTextActivity.class, details).setup().get();
        assertEquals("Error details", screen.getTitle().toString());
        // The details screen holds a ScrollView inside its content root, with the text as that
        // view's first child.
        ScrollView page = (ScrollView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(message, ((TextView) page.getChildAt(0)).getText().toString());
    }

    @Test
    public void createsSurveyFromTemplateAndOpensIt() throws Exception {
        start("bob-pass", url);
        Survey template = survey("6002");
        assertTrue(template.isTemplate());
        int before = InboxManager.getInstance().getInbox(profile.getId()).getSurveys().size();
        Button create = new Button(audit);
        create.setId(R.id.surveyCreateNew);
        // A plain button with the create id and the template as its tag is passed to the
        // fragment's click handler, as the row's own button would be.
        create.setTag(template);
        SurveyInboxFragment inbox = (SurveyInboxFragment) audit.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        inbox.onClick(create);
        // The new survey opens once the sync that fetches it has ended.
        Intent[] started = {null};
        // The array lets the lambda keep the intent it found. Each getNextStartedActivity call
        // removes the intent it returns.
        until(() -> (started[0] = shadowOf(audit).getNextStartedActivity()) != null);
        String id = started[0].getStringExtra("EXTRAKEY_SURVEY_ID");
        waitForSync();

        // There is one survey more than before. It is not a template, and its file is stored.
        assertEquals(before + 1, InboxManager.getInstance().getInbox(profile.getId()).getSurveys().size());
        assertFalse(survey(id).isTemplate());
        assertNotNull(FileStore.readSurvey(profile.getId(), id));
    }
}
