package com.cylara.mobiaudit.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    private static Survey survey(String json) {
        return new Gson().fromJson(json, Survey.class);
    }

    @Test
    public void startAndPlannedDateChecks() {
        // StartSurveyDialog blocks a template only while its start date lies ahead; no date means startable.
        assertTrue(survey("{}").isStartDatePassed());
        assertTrue(survey("{\"startUtcDate\":\"2001-01-01T10:00:00\"}").isStartDatePassed());
        assertFalse(survey("{\"startUtcDate\":\"2099-01-01T10:00:00\"}").isStartDatePassed());
        assertFalse(survey("{}").isPlannedDatePassed());
        assertTrue(survey("{\"plannedDate\":\"2001-01-01T10:00:00\"}").isPlannedDatePassed());
        assertFalse(survey("{\"plannedDate\":\"2099-01-01T10:00:00\"}").isPlannedDatePassed());
        assertEquals(978343200000L, survey("{\"dueUtcDate\":\"2001-01-01T10:00:00\"}").getDueUtcDate().getTime());
        assertNull(survey("{\"dueUtcDate\":\"\"}").getDueUtcDate());
    }

    @Test
    public void timersAddOnlyRunningTimeAndSurviveTheInboxFile() {
        Survey s = survey("{\"activeTime\":500,\"totalTime\":700}");
        // SurveyActivity.onCreate: drop stale starts, then start the total timer.
        s.activeTimeStart = null;
        s.totalTimeStart = null;
        s.totalTimeStart();
        s.totalTimeStart = System.currentTimeMillis() - 1000;
        s.totalTimeStart(); // a second start keeps the first start time
        s.activeTimeStop(); // not running: nothing added
        assertEquals(500, s.activeTime);
        s.activeTimeStart();
        s.activeTimeStart = System.currentTimeMillis() - 2000;
        // saveInbox stops both before writing data.txt
        s.activeTimeStop();
        s.totalTimeStop();
        assertNull(s.activeTimeStart);
        assertNull(s.totalTimeStart);
        Survey saved = survey(new Gson().toJson(s));
        assertTrue(saved.activeTime >= 2500 && saved.activeTime < 3500);
        assertTrue(saved.totalTime >= 1700 && saved.totalTime < 2700);
    }

    @Test
    public void serverTextIsUnescapedForDisplay() {
        Survey s = survey("{\"name\":\"Fish%20%26%20Chips\",\"clientName\":\"A%2BB\",\"city\":\"100%\"}");
        assertEquals("Fish &amp; Chips", s.getEscapedName());
        assertEquals("A+B", s.getClientNameUnescaped());
        assertEquals("100%", s.getUnescapedCity());
    }
}
