/*
 * Holds a client's id, name, counts and closed flag, and sorts by the decoded name, ignoring case.
 */
package com.cylara.mobiaudit.dao;


/**
 * A client of the inbox, built by InboxModel from its surveys. Ordered by name.
 */
public class Project implements Comparable<Project> {

    private String id;
    private String name;
    /**
     * samplePoints and instanceCount are plain counts set from outside; nothing here keeps them
     * consistent with the surveys.
     */
    private int samplePoints;
    private int instanceCount;
    private boolean closed;

    /**
     * Decodes before comparing, so "A+B" sorts as "A B", and a null name compares as the text
     * "null". Example: "alpha" comes before "Beta" because case is ignored.
     */
    @Override
    public int compareTo(Project other) {
        return String.valueOf(getNameUnescaped()).compareToIgnoreCase(String.valueOf(other.getNameUnescaped()));
    }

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

    public String getNameUnescaped() {
        return Survey.unescape(name);
    }

    public int getSamplePoints() {
        return samplePoints;
    }

    public void setSamplePoints(int samplePoints) {
        this.samplePoints = samplePoints;
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    public void setInstanceCount(int instanceCount) {
        this.instanceCount = instanceCount;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
