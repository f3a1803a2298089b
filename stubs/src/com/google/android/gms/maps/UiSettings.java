package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings: the stand-in map shows no buttons, so the app's setting changes nothing. */
public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) { }
}
