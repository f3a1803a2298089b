/*
 * Does only one thing: it raises the static GeoFencingService.notified flag, ignoring the intent's
 * contents and doing no other work.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired when the user swipes the opportunity notification away: the same site is then not
 * notified again until a different one is found.
 */
public class GeoFencingNotificationDeletedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeoFencingService.notified = true;
    }
}
