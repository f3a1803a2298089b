package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps' Marker: the state given by MarkerOptions and its setters, kept by the stand-in map. */
public final class Marker {
    private final List<Marker> markers;
    private final String id;
    private final MarkerOptions o;
    private boolean infoWindowShown;

    /** Made by com.google.android.gms.maps.GoogleMap.addMarker, which passes its marker list. */
    public Marker(List<Marker> markers, String id, MarkerOptions options) {
        this.markers = markers;
        this.id = id;
        this.o = options;
    }

    public String getId() { return id; }

    public LatLng getPosition() { return o.position; }

    public void setPosition(LatLng position) { o.position = position; }

    public BitmapDescriptor getIcon() { return o.icon; }

    public void setIcon(BitmapDescriptor icon) { o.icon = icon; }

    public float getAnchorU() { return o.anchorU; }

    public float getAnchorV() { return o.anchorV; }

    public String getTitle() { return o.title; }

    public void setTitle(String title) { o.title = title; }

    public String getSnippet() { return o.snippet; }

    public void setSnippet(String snippet) { o.snippet = snippet; }

    public boolean isVisible() { return o.visible; }

    public void setVisible(boolean visible) { o.visible = visible; }

    /** Nothing reads a marker's tag back on the stand-in; the app sets one. */
    public void setTag(Object tag) { }

    /**
     * Only sets a flag that nothing clears, so several markers can report a shown info window,
     * whereas the real map shows one at a time and draws it.
     */
    public void showInfoWindow() { infoWindowShown = true; }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    public void remove() {
        synchronized (markers) {
            markers.remove(this);
        }
    }
}
