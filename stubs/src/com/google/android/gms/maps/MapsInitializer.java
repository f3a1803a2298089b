package com.google.android.gms.maps;

import android.content.Context;

/** Stand-in for Google Maps' MapsInitializer: nothing to load; answers 0 (success) as the real one does. */
public final class MapsInitializer {
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
