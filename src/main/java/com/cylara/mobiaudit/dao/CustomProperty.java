/*
 * Holds one id, name and value triple read from the inbox JSON; Survey.getCustomPropertiesString
 * decodes it and skips entries whose value is null or empty.
 */
package com.cylara.mobiaudit.dao;


/**
 * A custom property of a survey, shown in its inbox row.
 */
public class CustomProperty {

    private String id;
    private String name;
    private String value;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
