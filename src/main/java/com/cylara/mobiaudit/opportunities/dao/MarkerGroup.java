/*
 * Mutable holder that bundles the rows for one pin with its map position, its screen position, a
 * key and an image-loading flag.
 */
package com.cylara.mobiaudit.opportunities.dao;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;


/**
 * Opportunities shown as one pin on the map.
 */
public class MarkerGroup {

    public ArrayList<MailboxRow> markers = new ArrayList<>();
    public LatLng geoPoint;
    public Point screenPoint;
    public String key;
    public boolean waitingForImage;
}
