/*
 * Holds the surveys and resources of one inbox and offers lookups over them. The searches are
 * linear and return the first match, while the map builders let a later duplicate key replace an
 * earlier one. Both lists start empty, so an inbox with no surveys yields empty maps and null
 * lookups.
 */
package com.cylara.mobiaudit.dao;

import java.util.ArrayList;
import java.util.HashMap;


/**
 * A profile's inbox: the server's GetInbox JSON, also kept in data.txt inside InboxFile.
 */
public class Inbox {

    public ArrayList<Survey> surveys = new ArrayList<>();
    private ArrayList<Resource> resources = new ArrayList<>();
    private InboxDetails inboxDetails;
    private String dbPassResources;
    private String dateShouldBeReasonablyPastDaysCount;
    private boolean shouldCheckIfAfterStartDate;
    private boolean quotasSupport;

    public ArrayList<Survey> getSurveys() {
        return surveys;
    }

    public Survey getSurveyById(String id) {
        for (Survey survey : surveys) {
            if (survey.getId() != null && survey.getId().equals(id)) {
                return survey;
            }
        }
        return null;
    }

    /**
     * A null id becomes a HashMap null key, and when two surveys share an id the later one wins,
     * whereas getSurveyById returns the first.
     */
    public HashMap<String, Survey> getSurveysById() {
        HashMap<String, Survey> map = new HashMap<>();
        for (Survey survey : surveys) {
            map.put(survey.getId(), survey);
        }
        return map;
    }

    /**
     * Every survey without a server id collapses under the null key, so only the last such survey
     * is kept there.
     */
    public HashMap<String, Survey> getSurveysByServerSurveyId() {
        HashMap<String, Survey> map = new HashMap<>();
        for (Survey survey : surveys) {
            map.put(survey.getServerID(), survey);
        }
        return map;
    }

    /**
     * Survey does not override equals, so this removes by identity and needs the very instance
     * held in this list.
     */
    public void removeSurvey(Survey survey) {
        surveys.remove(survey);
    }

    public ArrayList<Resource> getResources() {
        return resources;
    }

    /**
     * The resource whose guid is the given key, or null.
     */
    public Resource getResource(String key) {
        for (Resource resource : resources) {
            if (resource.getGuid() != null && resource.getGuid().equals(key)) {
                return resource;
            }
        }
        return null;
    }

    public InboxDetails getInboxDetails() {
        return inboxDetails;
    }

    public void setInboxDetails(InboxDetails inboxDetails) {
        this.inboxDetails = inboxDetails;
    }

    public String getDbPassResources() {
        return dbPassResources;
    }

    public String getDateShouldBeReasonablyPastDaysCount() {
        return dateShouldBeReasonablyPastDaysCount;
    }

    public boolean getShouldCheckIfAfterStartDate() {
        return shouldCheckIfAfterStartDate;
    }

    public boolean isQuotasSupport() {
        return quotasSupport;
    }
}
