/*
 * Holds coordinates, accuracy and a timestamp in fields without accessors, filled by Gson.
 */
package com.cylara.mobiaudit.dao;


/**
 * A position recorded by the survey page, kept per survey in data.txt.
 */
public class GeoLocation {

    double latitude;
    double longitude;
    double accuracy;
    long timestamp;
}
