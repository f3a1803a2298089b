/*
 * Starts GeoFencingService on a broadcast when the geofencing preference is "on". On API 34 and up
 * it first asks ForegroundServicePolicy and does nothing if a foreground start is refused.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.NEWmobiAudit.R;

import policy.ForegroundServicePolicy;

public class GeoFancingAutoStartBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 34 && !ForegroundServicePolicy.canStartForeground(context)) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default comes from a string resource and applies when the setting was never stored.
        // The match is exact and case-sensitive.
        String geofencingOn = prefs.getString("pref_oo_geofencing", context.getString(R.string.pref_oo_geofencing_default));
        if ("on".equals(geofencingOn)) {
            Intent in = new Intent(context, GeoFencingService.class);
            // From API 26 a background start needs startForegroundService, and the service must
            // then call startForeground, which it does in onCreate.
            if (sdkVersion >= 26) {
                context.startForegroundService(in);
            } else {
                context.startService(in);
            }
        }
    }
}
