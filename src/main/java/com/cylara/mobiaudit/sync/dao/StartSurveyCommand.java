/*
 * All four values are set by the constructor and can only be read back through getters.
 */
package com.cylara.mobiaudit.sync.dao;


/**
 * A survey to open once the inbox is loaded, with whether the sync runs first.
 */
public class StartSurveyCommand {

    private String surveyId;
    private String profileId;
    private String param;
    private boolean runSync;

    /**
     * No argument is checked, so null ids and a null param are stored as given.
     */
    public StartSurveyCommand(String surveyId, String profileId, String param, boolean runSync) {
        this.surveyId = surveyId;
        this.profileId = profileId;
        this.param = param;
        this.runSync = runSync;
    }

    public String getSurveyId() {
        return surveyId;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getParam() {
        return param;
    }

    public boolean isRunSync() {
        return runSync;
    }
}
