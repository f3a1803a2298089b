/*
 * Checks the two ways a completed survey leaves the inbox when automatic sync is off: its row's
 * Submit button and the submit-all banner. AppTestSupport opens a survey and closes it as
 * completed, which makes the banner visible. Each submit then runs a sync, and the test waits
 * until SyncManager reports no sync running and the list has shrunk before checking the remaining
 * ids.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Survey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.sync.SyncManager;
import server.StandInServer;

/** Completed surveys leave the inbox by their row's Submit button or by the inbox's "submit all" banner. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InboxSubmitJobsTest {

    /**
     * Items are read in adapter order, so the list matches what the inbox shows.
     */
    private static List<Survey> shown(MobiAudit audit) {
        ListAdapter adapter = audit.inboxFragment.getListAdapter();
        List<Survey> surveys = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            surveys.add((Survey) adapter.getItem(i));
        }
        return surveys;
    }

    private static List<String> ids(MobiAudit audit) {
        List<String> ids = new ArrayList<>();
        for (Survey survey : shown(audit)) {
            ids.add(survey.getId());
        }
        return ids;
    }

    private static View row(MobiAudit audit, String id) {
        // A null convertView gives a newly built row each time. An unknown id passes -1 as the
        // position.
        return audit.inboxFragment.getListAdapter().getView(ids(audit).indexOf(id), null, audit.inboxFragment.getListView());
    }

    @Test
    public void submitsCompletedSurveysFromTheirRowAndFromTheBanner() throws Exception {
        MobiAudit audit = AppTestSupport.startWith("carol", "carol-pass", StandInServer.startForApp());
        // Four rows mean the inbox download has finished.
        until(() -> ids(audit).size() == 4);
        // with automatic sync off, a survey finished on the page waits on the device for its Submit
        AppTestSupport.set(audit, "pref_auto_sync", "off");
        AppTestSupport.close(audit, AppTestSupport.openSurvey(audit, "7001"), "<Survey protoId=\"P100\"/>", true);
        // The banner appearing shows that the app now counts a survey as waiting to be submitted.
        until(() -> audit.messageSubmitAll.getVisibility() == View.VISIBLE);
        // A survey that was not completed keeps its Submit button hidden.
        assertEquals(View.GONE, row(audit, "7003").findViewById(R.id.surveySubmit).getVisibility());

        row(audit, "7001").findViewById(R.id.surveySubmit).performClick();
        // Both conditions are needed: the row count or the syncing flag alone could be read
        // mid-sync.
        until(() -> !SyncManager.getInstance().syncing && ids(audit).size() == 3);
        assertEquals(Arrays.asList("7002", "7003", "7004"), ids(audit));

        AppTestSupport.close(audit, AppTestSupport.openSurvey(audit, "7004"), "<Survey protoId=\"P100\"/>", true);
        until(() -> audit.messageSubmitAll.getVisibility() == View.VISIBLE);
        audit.findViewById(R.id.messageSubmitAllButton).performClick();
        until(() -> !SyncManager.getInstance().syncing && ids(audit).size() == 2);
        assertEquals(Arrays.asList("7002", "7003"), ids(audit));
        // With nothing left waiting, the banner hides again.
        assertEquals(View.GONE, audit.messageSubmitAll.getVisibility());
    }
}
