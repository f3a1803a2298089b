/*
 * Holds a property's numeric id, value, instance id and name, all set once in the constructor;
 * without getters, its contents are used only in serialized form.
 */
package com.cylara.mobiaudit.dao;


/**
 * A survey's custom property as the survey page reads it.
 */
public class InboxAPICustomProperty {

    private int propertyID;
    private String value;
    private String surveyInstanceID;
    private String propertyName;

    public InboxAPICustomProperty(int propertyID, String value, String surveyInstanceID, String propertyName) {
        this.propertyID = propertyID;
        this.value = value;
        this.surveyInstanceID = surveyInstanceID;
        this.propertyName = propertyName;
    }
}
