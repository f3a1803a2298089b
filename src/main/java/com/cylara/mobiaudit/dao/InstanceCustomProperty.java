/*
 * Holds a mutable id, name and value triple; unlike CustomProperty it has setters for all three
 * fields, so entries can be built in code, not only read from JSON.
 */
package com.cylara.mobiaudit.dao;


/**
 * A custom property value set on this survey instance by the survey page.
 */
public class InstanceCustomProperty {

    private String id;
    private String name;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
