/*
 * Holds only the template's id, filled from JSON since there is no setter.
 */
package com.cylara.mobiaudit.dao;


/**
 * A survey template downloaded with the inbox.
 */
public class Proto {

    private String protoSurveyID;

    public String getProtoSurveyID() {
        return protoSurveyID;
    }
}
