/*
 * Holds a server entry with a name and a URL; toString returns only the name, so anything that
 * displays items through toString shows names rather than URLs.
 */
package com.cylara.mobiaudit.dao;


/**
 * An entry of assets/urls.json: a server the user may pick when adding a profile.
 */
public class URLListItem {

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return name;
    }
}
