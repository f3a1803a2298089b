/*
 * Holder with setters but no getters, so its private fields can leave it only by reflection, such
 * as through a JSON serializer.
 */
package com.cylara.mobiaudit.survey;

import android.location.Location;


/**
 * The answer of getDistanceFromCurrentLocation for the survey page: the current position and its
 * distance to the survey's location, or a negative status (-1 no usable survey location, -2 no fix).
 */
public class LocationWithDistance {

    private int status;
    private double latitude;
    private double longitude;
    private double accuracy;
    private long time;
    private double distance;

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Copies latitude, longitude, accuracy in metres and fix time in epoch milliseconds; status
     * and distance are set separately and default to zero.
     */
    public void setLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        time = location.getTime();
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
