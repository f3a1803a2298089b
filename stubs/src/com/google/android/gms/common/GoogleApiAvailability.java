package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for Play services' GoogleApiAvailability (play-services-base; the real one looks for the Play Store and
 * Play services APKs signed by Google, which no JVM has, and answers 9 under Robolectric). It answers SUCCESS as a
 * device with Play services does; the rest comes from the real GoogleApiAvailabilityLight. tools/AndroidPrep.java
 * leaves the AAR's copy of this class out of target/classes, so this one loads.
 */
public class GoogleApiAvailability extends GoogleApiAvailabilityLight {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }

    /** GooglePlayServicesUtil.getErrorDialog (the app's ErrorDialog) lands here. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancel) {
        // Gives only the error string as a message, with no button, unlike the real dialog, which
        // offers a button to resolve the error.
        return new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).setOnCancelListener(cancel).create();
    }
}
