/*
 * Supplies device location to a survey WebView and to native listeners. It prefers the Google Play
 * fused location client and falls back to the platform GPS and network providers through
 * LegacyLocator. Fused updates are sent through a PendingIntent to a broadcast receiver, which
 * feeds each fix back through onLocationChanged into success. LegacyLocator fixes reach success
 * through LegacyLocator.onLocation. success range-checks a fix, caches it in latestLocation and
 * notifies up to three registered listeners. The JavaScript-exposed start, stop and
 * getCurrentLocation drive this from the page, and getCurrentLocation needs setWebView and
 * setActivity to have been called first. When ShopperPreferences reports European, start, stop,
 * startLegacy and both current-location getters return early.
 */
package com.cylara.mobiaudit.geolocation;

import com.google.android.gms.location.LocationListener;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.model.ShopperPreferences;
import com.cylara.mobiaudit.survey.SurveyActivity;

import java.util.HashMap;


public class GeoBroker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = GeoBroker.class.getName();

    public Context mCtx;
    private WebView mWebView;
    private SurveyActivity surveyActivity;
    /**
     * Legacy locators by name; only V_LISTENER is used here, so at most one exists, created by
     * startLegacy and removed by stop(String).
     */
    private HashMap<String, LegacyLocator> geoListeners;
    private static final String V_LISTENER = "vListener";

    private GoogleApiClient mGoogleApiClient;
    /**
     * Stored and returned by its accessors; nothing else here reads it.
     */
    private boolean inSurvey;
    private LocationListener changeListener;
    private LocationListener serviceChangeListener;

    private LocationListener changeListenerLocationFixDialog;

    /**
     * Fused request settings; if still null, onConnected builds a default the first time it runs,
     * and a request set earlier through setmLocationRequest is used as is.
     */
    LocationRequest mLocationRequest;
    /**
     * Last fix that passed the range check in success; it is never cleared.
     */
    public Location latestLocation;
    /**
     * Broadcast to LocatuionBroadcastReceiver that carries fused updates; the same instance is
     * passed when removing them so the registration matches.
     */
    PendingIntent pendingIntent;
    private PendingIntent pendingIntentSurveyProcess;

    /**
     * A VerifyError while building the client or the PendingIntents is swallowed, leaving later
     * fields null; start() then does nothing because mGoogleApiClient is null, and the location
     * getters use the legacy locator.
     */
    public GeoBroker(Context ctx) {
        mGoogleApiClient = null;
        surveyActivity = null;
        mCtx = ctx;
        geoListeners = new HashMap<String, LegacyLocator>();
        try {
            mGoogleApiClient = new GoogleApiClient.Builder(ctx).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            Intent intent = new Intent(MobiAuditBaseApplication.getAppContext(), LocatuionBroadcastReceiver.class);
            // From API 31 a PendingIntent needs an explicit mutability flag; it is made mutable so
            // the location service can add the fix as an extra, and FLAG_UPDATE_CURRENT reuses an
            // existing matching PendingIntent.
            int flag = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            pendingIntent = PendingIntent.getBroadcast(MobiAuditBaseApplication.getAppContext(), 3456346, intent, flag);


            // A second broadcast, to LocationBroadcastReceiverSurveyProcess, with its own request
            // code.
            Intent intent2 = new Intent(MobiAuditBaseApplication.getAppContext(), LocationBroadcastReceiverSurveyProcess.class);
            pendingIntentSurveyProcess = PendingIntent.getBroadcast(MobiAuditBaseApplication.getAppContext(), 3456344, intent2,flag);

        } catch (VerifyError e) {
            e.printStackTrace();
        }
    }

    public void setWebView(WebView wv) {
        mWebView = wv;
    }

    public void setActivity(SurveyActivity act) {
        surveyActivity = act;
    }

    @JavascriptInterface
    public void start() {
        if (ShopperPreferences.getInstance().isEuropean()) return;

        if (mGoogleApiClient != null) {
            // Already connected: the current registration is dropped and onConnected is called
            // directly to request again with the current mLocationRequest, since no new connection
            // callback would arrive.
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent);
                onConnected(null);
            } else
                try {
                    // Asynchronous; updates are requested later in onConnected, or the legacy
                    // locator is started in onConnectionFailed.
                    mGoogleApiClient.connect();
                } catch (ExceptionInInitializerError e) {
                    // A client that throws while connecting is handled like a failed connection,
                    // and the platform providers are used instead.
                    e.printStackTrace();
                    startLegacy();
                } catch (Throwable th) {
                    th.printStackTrace();
                    startLegacy();
                }
        }
    }

    @JavascriptInterface
    public void stop() {
        if (ShopperPreferences.getInstance().isEuropean()) return;
        // Fused updates are removed only while connected; the legacy locator is stopped either
        // way.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent);

        }
        stop(V_LISTENER);
    }

    @JavascriptInterface
    public void startLegacy() {
        if (ShopperPreferences.getInstance().isEuropean()) return;
        LegacyLocator locator = geoListeners.get(V_LISTENER);
        // An existing locator is reused, so repeated calls keep a single set of provider
        // registrations.
        if (locator == null) {
            // 3000 ms is the minimum time between platform updates for both providers.
            locator = new LegacyLocator(V_LISTENER, mCtx, 3000, this);
            geoListeners.put(V_LISTENER, locator);
        }
    }

    private void stop(String listenerName) {
        LegacyLocator locator = geoListeners.get(listenerName);
        if (locator != null) {
            // Removing the entry lets the next startLegacy build a fresh locator with new
            // registrations.
            locator.stopUpdates();
            geoListeners.remove(listenerName);
        }
    }


    public void success(Location location) {
        if (location == null) return;
        // Fixes outside latitude -90..90 or longitude -180..180 are dropped; e.g. latitude 91.0
        // leaves latestLocation and every listener untouched.
        if (location.getLatitude() > 90d || location.getLatitude() < -90d || location.getLongitude() > 180d || location.getLongitude() < -180d )
            return;
        latestLocation = location;
        // latestLocation already holds the fix when each listener runs, and they are called in
        // this fixed order.
        if (changeListener != null) changeListener.onLocationChanged(location);
        if (serviceChangeListener != null) serviceChangeListener.onLocationChanged(location);
        if (changeListenerLocationFixDialog != null)
            changeListenerLocationFixDialog.onLocationChanged(location);
    }

    public void fail() {

    }

    @JavascriptInterface
    public void getCurrentLocation() {
        // Each missing dependency makes the call a silent no-op, and the page then gets no
        // callback.
        if (mWebView == null) return;
        if (mCtx == null) return;
        if (surveyActivity == null) return;
        if (ShopperPreferences.getInstance().isEuropean()) return;

        // JavaScript interface calls arrive on a background thread, while WebView methods must run
        // on the UI thread, so the work is posted to the activity.
        surveyActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Location location = null;
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                } else {
                    // While the client is still connecting, location stays null and the page gets
                    // the null response rather than a legacy fix.
                    if (mGoogleApiClient != null && mGoogleApiClient.isConnecting()) {
                        // still connecting: no location available yet
                    } else {
                        LegacyLocator locator = geoListeners.get(V_LISTENER);
                        // startLegacy cannot return early here because the European case was
                        // already rejected, so the lookup after it finds a locator.
                        if (locator == null) {
                            startLegacy();
                            locator = geoListeners.get(V_LISTENER);
                        }
                        // LegacyLocator never returns null; with no known fix it yields an empty
                        // Location at 0,0 with time 0.
                        location = locator.getLocation();
                    }
                }
                String response = "";
                // Seven values in every case: latitude, longitude, altitude, accuracy, bearing,
                // speed and timestamp; with no fix the first six are the literal null.
                if (location == null)
                    response = "null,null,null,null,null,null,"+System.currentTimeMillis();
                else {
                    long timestamp = location.getTime();
                    // A fix without a time uses the current time; e.g. the empty legacy Location
                    // becomes 0.0,0.0, 0.0,0.0,0.0,0.0,<now>.
                    if (timestamp == 0) timestamp = System.currentTimeMillis();

                    response = new StringBuilder(Double.toString(location.getLatitude())).append(",")
                            .append(Double.toString(location.getLongitude())).append(", ")
                            .append(Double.toString(location.getAltitude())).append(",")
                            .append(Float.toString(location.getAccuracy())).append(",")
                            .append(Float.toString(location.getBearing())).append(",")
                            .append(Float.toString(location.getSpeed())).append(",").append(timestamp).toString();
                }
                // The values are spliced into the call's argument list, so the page receives them
                // as separate arguments.
                mWebView.loadUrl("javascript:geo.gotCurrentPosition(" + response + ")");
            }
        });
    }

    /**
     * Uses the same source selection as getCurrentLocation, but runs on the caller's thread and
     * returns null instead of a placeholder.
     */
    public Location getCurrentLocationN() {
        if (mCtx == null) return null;
        if (ShopperPreferences.getInstance().isEuropean()) return null;

        Location location = null;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } else {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnecting()) {
                // still connecting: no location available yet
            } else {
                LegacyLocator locator = geoListeners.get(V_LISTENER);
                if (locator == null) {
                    startLegacy();
                    locator = geoListeners.get(V_LISTENER);
                }
                location = locator.getLocation();
            }
        }
        if (location == null) return null;
        // Rejects exactly 0,0, which covers the empty Location that LegacyLocator returns when no
        // provider has a fix.
        if (location.getLatitude() == 0d && location.getLongitude() == 0d) return null;
        return location;
    }


    public LocationListener getChangeListener() {
        return changeListener;
    }


    public void setChangeListener(LocationListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setServiceChangeListener(LocationListener serviceChangeListener) {
        this.serviceChangeListener = serviceChangeListener;
    }

    public LocationRequest getmLocationRequest() {
        return mLocationRequest;
    }

    public void setmLocationRequest(LocationRequest mLocationRequest) {
        this.mLocationRequest = mLocationRequest;
    }

    public boolean isInSurvey() {
        return inSurvey;
    }

    public void setInSurvey(boolean inSurvey) {
        this.inSurvey = inSurvey;
    }


    public void setChangeListenerLocationFixDialog(LocationListener changeListenerLocationFixDialog) {
        this.changeListenerLocationFixDialog = changeListenerLocationFixDialog;
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        // Built once and reused on later reconnects; the defaults are high accuracy, updates about
        // every 3000 ms, accepted as often as every 1000 ms, and no minimum movement.
        if (mLocationRequest == null) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(3000);
            mLocationRequest.setFastestInterval(1000);
            mLocationRequest.setSmallestDisplacement(0.0f);
        }

        // Fixes arrive as broadcasts to LocatuionBroadcastReceiver, which passes them to
        // onLocationChanged on the application's GeoBroker.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, pendingIntent);

    }

    @Override
    public void onConnectionSuspended(int cause) {


    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed connection switches to the platform GPS and network providers.
        startLegacy();

    }

    /**
     * Entry point for the broadcast receivers; all validation happens in success.
     */
    public void onLocationChanged(Location location) {
       success(location);
    }
}
