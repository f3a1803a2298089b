/*
 * Keeps the ids of the open survey in a private preferences file. hasUnclosedRecord checks only
 * for the survey id key, so a record exists from save until clear.
 */
package surveyrecords;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which survey is open, so that a survey left open when the app was killed is noticed at
 * the next start. The record is cleared when the survey closes.
 */
public class SurveyRecordStore {
    private final SharedPreferences prefs;

    public SurveyRecordStore(Context context) {
        prefs = context.getSharedPreferences("survey_record", Context.MODE_PRIVATE);
    }

    public boolean hasUnclosedRecord() {
        return prefs.contains("surveyId");
    }

    public String getSurveyId() {
        return prefs.getString("surveyId", null);
    }

    public String getProfileId() {
        return prefs.getString("profileId", null);
    }

    /** Records the survey as open; only the two ids are kept. */
    public void save(String profileId, String surveyId, Object survey, String param) {
        // commit writes synchronously, so the record is stored before this method returns, even if
        // the process dies right after.
        prefs.edit().putString("profileId", profileId).putString("surveyId", surveyId).commit();
    }

    public void clear() {
        // Removes everything in the file, both ids included.
        prefs.edit().clear().commit();
    }
}
