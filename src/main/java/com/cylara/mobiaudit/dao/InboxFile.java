/*
 * Pairs the stored inbox with a map of position lists whose String keys this class does not check.
 * The getters return the live objects. geoLocations has no initializer, so it is null until it is
 * set or read from a file that contains it.
 */
package com.cylara.mobiaudit.dao;

import java.util.ArrayList;
import java.util.HashMap;


/**
 * The content of a profile's data.txt: its inbox and the positions recorded per survey.
 */
public class InboxFile {

    private Inbox inboxJSONLocal;
    private HashMap<String, ArrayList<GeoLocation>> geoLocations;

    public Inbox getInboxJSONLocal() {
        return inboxJSONLocal;
    }

    public void setInboxJSONLocal(Inbox inboxJSONLocal) {
        this.inboxJSONLocal = inboxJSONLocal;
    }

    public HashMap<String, ArrayList<GeoLocation>> getGeoLocations() {
        return geoLocations;
    }

    public void setGeoLocations(HashMap<String, ArrayList<GeoLocation>> geoLocations) {
        this.geoLocations = geoLocations;
    }
}
