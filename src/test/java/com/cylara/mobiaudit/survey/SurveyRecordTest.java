package com.cylara.mobiaudit.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import androidx.fragment.app.DialogFragment;
import server.StandInServer;

/** A survey left open when the app was killed is noticed when the next survey opens. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SurveyRecordTest {

    /**
     * Builds the launch intent from the first active profile and the survey's proto id from that
     * profile's inbox, then drives the activity through setup() so it is created, started and
     * resumed.
     */
    private SurveyActivity open(String surveyId, boolean practice) {
        String profileId = ProfileStore.getInstance().getActiveProfiles().get(0).getId();
        // Needs the survey id to be in the profile's inbox; otherwise survey is null and the
        // getProtoId call below throws.
        Survey survey = InboxManager.getInstance().getInbox(profileId).getSurveyById(surveyId);
        Intent intent = new Intent().putExtra("EXTRAKEY_SURVEY_ID", surveyId).putExtra("EXTRAKEY_PROFILE_ID", profileId)
                .putExtra("EXTRAKEY_PROTO_ID", survey.getProtoId()).putExtra("EXTRAKEY_PRACTICE", practice);
        return Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
    }

    private static String killedMessage(SurveyActivity activity) throws Exception {
        AppTestSupport.until(() -> true);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("showSurveyKilledErrorMessage");
        // Gives null when no dialog with that tag exists; otherwise the text of the dialog's
        // standard message view.
        return dialog == null ? null : ((android.widget.TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void surveyNotClosedIsReportedOnceAndAClosedOneOrPracticeIsNot() throws Exception {
        AppTestSupport.startWith("alice", "alice-pass", StandInServer.startForApp());
        open("5001", false); // the app is killed while it is open
        // Survey 5001's activity was never finished or destroyed, so opening 5002 finds it still
        // marked as open.
        SurveyActivity next = open("5002", false);
        assertEquals("Survey 5001 was not closed properly. It can be resumed.", killedMessage(next));

        // closed as the page closes it: nothing to report next time, and a practice run records nothing
        AppTestSupport.<MobiAuditJSStuff>bridge(next, "MobiAudit").finish();
        // Gives no message because 5002 was closed. Opening 5001 as practice must not mark it as
        // open either.
        assertNull(killedMessage(open("5001", true)));
        // Gives no message because the practice run of 5001 left no open survey behind.
        assertNull(killedMessage(open("5002", false)));
    }
}
