package com.google.android.gms.maps;

/** Stand-in for Google Maps' OnMapReadyCallback (see SupportMapFragment.getMapAsync). */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
