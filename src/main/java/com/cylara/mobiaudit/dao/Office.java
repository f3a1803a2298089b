/*
 * Describes one selectable office by name, image, URL, language and country code, all read from
 * JSON. toString returns the name, so list widgets that render items through toString show it; a
 * null name yields null.
 */
package com.cylara.mobiaudit.dao;


/**
 * A regional office of the service, chosen in OfficeChooser and kept in the preferences.
 */
public class Office {

    private String name;
    private String image;
    private String url;
    private String langCode;
    private String countryCode;

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String toString() {
        return name;
    }
}
