package com.facebook.soloader;

import android.content.Context;

/**
 * Stand-in for Facebook's SoLoader, which ships inside the Conceal AAR (its real init fails on Robolectric with a
 * NullPointerException looking for the APK's native library directories). The stand-ins load nothing native.
 */
public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
