/*
 * Holds a location id, name and instance count, and sorts by the decoded location name, ignoring
 * case.
 */
package com.cylara.mobiaudit.dao;


/**
 * A location of the inbox, built by InboxModel from its surveys. Ordered by location name.
 */
public class SamplePoint implements Comparable<SamplePoint> {

    private String locID;
    private String location;
    /**
     * Set from outside; nothing in this class counts instances.
     */
    private int instances;

    /**
     * A null location compares as the text "null", and encoded names such as "Main+St" are decoded
     * first, so they sort as "Main St".
     */
    @Override
    public int compareTo(SamplePoint other) {
        return String.valueOf(getLocationUnescaped()).compareToIgnoreCase(String.valueOf(other.getLocationUnescaped()));
    }

    public String getLocID() {
        return locID;
    }

    public void setLocID(String locID) {
        this.locID = locID;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocationUnescaped() {
        return Survey.unescape(location);
    }

    public int getInstances() {
        return instances;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }
}
