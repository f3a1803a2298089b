/*
 * Handles fused location broadcasts: it takes the fix from the intent extras and hands it to the
 * application's shared GeoBroker, which validates and distributes it.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.cylara.mobiaudit.MobiAuditBaseApplication;

public class LocationBroadcastReceiverSurveyProcess extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Location loc = extras.getParcelable("com.google.android.location.LOCATION");


        // A broadcast without a location extra is ignored.
        if(loc != null)
        {
            MobiAuditBaseApplication.getInstance().geoBroker.onLocationChanged(loc);
        }

    }

}
