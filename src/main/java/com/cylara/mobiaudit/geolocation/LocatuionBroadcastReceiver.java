/*
 * Receives the fused update broadcasts registered in GeoBroker.onConnected and passes each fix to
 * the application's GeoBroker, which validates and distributes it.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.cylara.mobiaudit.MobiAuditBaseApplication;

public class LocatuionBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        Location loc = extras.getParcelable("com.google.android.location.LOCATION");
        // Nothing is forwarded when the extra holds no location.
        if(loc != null)
        {
            MobiAuditBaseApplication.getInstance().geoBroker.onLocationChanged(loc);
        }
    }


}
