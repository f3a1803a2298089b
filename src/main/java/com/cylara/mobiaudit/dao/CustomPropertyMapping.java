/*
 * Pairs a property id with its name; both are filled from JSON, since there are no setters.
 */
package com.cylara.mobiaudit.dao;


/**
 * Names a custom property the survey page may set.
 */
public class CustomPropertyMapping {

    private String propertyId;
    private String propertyName;

    public String getPropertyId() {
        return propertyId;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
