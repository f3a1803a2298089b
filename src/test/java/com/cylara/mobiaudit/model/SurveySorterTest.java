/*
 * Checks SurveySorter's order on an inbox parsed with Gson from server-style JSON. The expected
 * order puts the survey returned to the shopper first, then overdue surveys by due date, then
 * those requiring acceptance, then the one also requiring certification, then templates. Other
 * surveys follow with the undated one before those sorted by planned date, and the survey saved to
 * submit on completion comes last.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;

public class SurveySorterTest {

    // An inbox as GetInbox.asp sends it, read with a plain Gson as AddProfileFragment does.
    private static final String INBOX = "{\"surveys\":["
            + "{\"id\":\"other-late\",\"plannedDate\":\"2099-02-01T00:00:00\"},"
            + "{\"id\":\"submit\",\"shouldSubmitOnCompleted\":true,\"saved\":true},"
            + "{\"id\":\"template\",\"template\":true},"
            + "{\"id\":\"certify\",\"acceptanceRequired\":true,\"certificationRequired\":true},"
            + "{\"id\":\"accept\",\"acceptanceRequired\":true},"
            + "{\"id\":\"overdue-late\",\"dueUtcDate\":\"2001-02-01T00:00:00\"},"
            + "{\"id\":\"overdue-early\",\"dueUtcDate\":\"2001-01-01T00:00:00\"},"
            + "{\"id\":\"returned\",\"returnedToShopper\":true,\"dueUtcDate\":\"2001-01-01T00:00:00\"},"
            + "{\"id\":\"other-unplanned\"},"
            + "{\"id\":\"other-early\",\"plannedDate\":\"2099-01-01T00:00:00\"}"
            + "]}";

    @Test
    public void inboxFromServerIsSortedIntoItsBuckets() {
        Inbox inbox = new Gson().fromJson(INBOX, Inbox.class);
        // Each survey sets only the flags its bucket needs.
        ArrayList<Survey> sorted = new SurveySorter().sort(inbox.getSurveys());
        StringBuilder ids = new StringBuilder();
        for (Survey survey : sorted) {
            // One space follows every id, so the expected string ends with a space.
            ids.append(survey.getId()).append(' ');
        }
        assertEquals("returned overdue-early overdue-late accept certify template other-unplanned other-early other-late submit ",
                ids.toString());
    }
}
