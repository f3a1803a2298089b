/*
 * Walks the four levels of the inbox drill-down after one survey has been suspended, checking row
 * counts and the text each row shows. Each adapter is built on the running inbox fragment after
 * the InboxModel singleton has been given the item chosen at the level above. The order of the
 * setProject, setSamplePoint and setScript calls therefore decides what each adapter lists.
 */
package app.inbox.adapter;

import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.model.InboxModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import server.StandInServer;

/**
 * The project → sample point → script → instance lists over carol's inbox. Nothing in the app hosts them yet
 * (MobiAuditSettings.HOOK_CLASSES names only the flat inbox), so each is set on the running inbox's list, the
 * InboxFragment their constructors take, as a chosen row would.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InboxDrillDownTest {

    /**
     * Renders one row with the inbox list as its parent and reads one text view. A hidden view
     * reads as "", so a test can assert that a field is not shown.
     */
    private static String row(MobiAudit audit, ListAdapter adapter, int position, int id) {
        View row = adapter.getView(position, null, audit.inboxFragment.getListView());
        TextView text = row.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void listsProjectsSamplePointsScriptsAndInstances() throws Exception {
        // Signs in a new profile against the test server started for this test.
        MobiAudit audit = AppTestSupport.startWith("carol", "carol-pass", StandInServer.startForApp());
        // suspended on the survey page: until a sync sends it, its row says that it has changes to send
        AppTestSupport.finish(AppTestSupport.openSurvey(audit, "7002"), "<Survey protoId=\"P100\"/>", false);
        // Waits until the inbox shows its four rows, so the model is loaded before any adapter
        // reads it.
        until(() -> audit.inboxFragment.getListAdapter().getCount() == 4);
        InboxFragment inbox = audit.inboxFragment;
        InboxModel model = InboxModel.getInstance();

        ProjectListAdapter projects = new ProjectListAdapter(inbox);
        assertEquals(2, projects.getCount());
        assertEquals("Acme Retail", row(audit, projects, 0, R.id.projectTitle));
        assertEquals("Sample points: 2", row(audit, projects, 0, R.id.projectSubTitle));
        // The action bar subtitle shows 2, the same as the number of projects listed.
        assertEquals("2", audit.getSupportActionBar().getSubtitle().toString());

        model.setProject(projects.getItem(0));
        SamplePointListAdapter points = new SamplePointListAdapter(inbox);
        assertEquals(2, points.getCount());
        // A sample point row shows the point's number as its title and its name as its subtitle.
        assertEquals("11", row(audit, points, 0, R.id.projectTitle));
        assertEquals("Harbour Store", row(audit, points, 0, R.id.projectSubTitle));

        // one instance: the script's row is that survey; two: a plain script row that leads to them
        model.setSamplePoint(points.getItem(0));
        ScriptListAdapter scripts = new ScriptListAdapter(inbox);
        assertEquals("Store visit - 7002", row(audit, scripts, 0, R.id.projectTitle));
        // This status comes from the survey suspended at the start, which no sync has sent yet.
        assertEquals("Suspended, not uploaded", row(audit, scripts, 0, R.id.interviewStatus));
        model.setSamplePoint(points.getItem(1));
        scripts = new ScriptListAdapter(inbox);
        assertEquals("Store visit", row(audit, scripts, 0, R.id.projectTitle));
        // "" means the subtitle is hidden.
        assertEquals("", row(audit, scripts, 0, R.id.projectSubTitle));

        model.setScript(scripts.getItem(0));
        InstanceAdapter instances = new InstanceAdapter(inbox);
        assertEquals(2, instances.getCount());
        // Instance 7004 comes before 7001, so the rows are not in ascending id order.
        assertEquals("7004", row(audit, instances, 0, R.id.projectTitle));
        assertEquals("7001", row(audit, instances, 1, R.id.projectTitle));

        // the Fuel Co project's one survey waits for acceptance: its row offers Accept
        new ProjectListAdapter(inbox);
        model.setProject(projects.getItem(1));
        instances = new InstanceAdapter(inbox);
        // The second project's only instance must show a visible Accept button.
        assertEquals(View.VISIBLE, instances.getView(0, null, inbox.getListView()).findViewById(R.id.surveyAccept).getVisibility());
    }
}
