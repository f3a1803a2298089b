/*
 * Holds a script's id, name, evaluation type and instance count, plus the first survey seen for
 * it, and sorts by the decoded name ignoring case, like Project.
 */
package com.cylara.mobiaudit.dao;


/**
 * A survey script of the inbox, built by InboxModel from its surveys. Ordered by name.
 */
public class Script implements Comparable<Script> {

    private String id;
    private String name;
    /**
     * Boxed, so a missing evaluation type stays null; it has a setter but no getter here.
     */
    private Integer evaluationTypeID;
    private int instances;
    private Survey firstInstance;

    @Override
    public int compareTo(Script other) {
        return String.valueOf(getNameUnescaped()).compareToIgnoreCase(String.valueOf(other.getNameUnescaped()));
    }

    /**
     * A script with a single non-template instance is shown directly as that survey.
     */
    public boolean isWithOneInstanceThatIsNotTemplate() {
        // The && stops before firstInstance is read unless instances is exactly 1, so
        // firstInstance must be set whenever the count is 1. With 2 instances the result is false
        // without touching it.
        return instances == 1 && !firstInstance.isTemplate();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameUnescaped() {
        return Survey.unescape(name);
    }

    public void setEvaluationTypeID(Integer evaluationTypeID) {
        this.evaluationTypeID = evaluationTypeID;
    }

    public int getInstances() {
        return instances;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }

    public Survey getFirstInstance() {
        return firstInstance;
    }

    public void setFirstInstance(Survey firstInstance) {
        this.firstInstance = firstInstance;
    }
}
