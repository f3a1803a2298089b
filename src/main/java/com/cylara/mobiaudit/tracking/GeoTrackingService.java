/*
 * Foreground service that writes device locations to a tracking database tied to the first active
 * profile. onCreate stops the service if there is no profile, tracking is stopped for it, or the
 * database cannot be opened. Otherwise onCreate logs the current fix marked as the track start and
 * goes foreground with a location notification. onStartCommand hands a location request to the
 * app's geoBroker and registers this service as its listener. onLocationChanged writes at most one
 * fix per nine minutes, and onDestroy writes a final fix marked as the track end before closing
 * the database and detaching from the broker.
 */
package com.cylara.mobiaudit.tracking;

import androidx.core.app.NotificationCompat;
import com.google.android.gms.location.LocationListener;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileStore;

import app.database.GeoTrackingDatabase;
import app.database.GeoTrackingWriter;
import app.i18n.LocalizationManager;
import database.MigrationException;

import java.util.ArrayList;
import java.util.Date;



public class GeoTrackingService extends Service implements LocationListener {

        private Profile profile;
        private GeoTrackingWriter tracker;
        private boolean sendStartFlag;  // start of a track
        private boolean sendStopFlag;   // end of a track
        /**
         * Time of the last fix accepted by onLocationChanged; null until the first one, so that
         * first fix is always written.
         */
        private Date lastUpdate;

        private void createSilentNotificationChannel() {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // The channel name is the localized tracking message with any "..." removed;
                // setSound(null, null) makes notifications on this channel silent.
                NotificationChannel channel = new NotificationChannel("MA_GEO_TRACKING_SILENT", localize("message_tracking_location").replace("...", ""), importance);
                channel.setSound(null, null);
                // Register the channel with the system
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        }

        private String localize(String key) {
           return LocalizationManager.getInstance().getStringOrFallback(key);
        }

        private void bindTracker() {
            try {
                // If migration fails, tracker stays null, and onCreate treats that as fatal and
                // stops the service.
                tracker = GeoTrackingDatabase.openForProfile(this, profile);
            } catch (MigrationException e) {
                tracker = null;
            }
        }

        private void loadProfile() {
            ProfileStore store = ProfileStore.getInstance();
            ArrayList<Profile> list = store.getActiveProfiles();
            if (list.size() > 0) {
                profile = list.get(0);
                // A tracking database password is generated only when the profile has none, and
                // store.save persists it with the profile.
                if (profile.getGeoTrackingDBPassword() == null) {
                    // The first profile of the app is used as the tracking profile.
                    profile.initGeoTrackingDBPassword();
                    // Saving the password in the profile store
                    store.save();
                }
            }
        }

        private void reportLocation(Location location) {
            if ((profile != null) && (tracker != null)) {
                // An empty type marks an ordinary fix, "S" the first fix after onCreate and "F"
                // the fix from onDestroy; if both flags were set, "F" wins because it is checked
                // last. Clearing each flag means only one record carries the marker.
                String type = "";
                if (sendStartFlag) {
                    sendStartFlag = false;
                    type = "S";
                }
                if (sendStopFlag) {
                    sendStopFlag = false;
                    type = "F";
                }
                tracker.logLocation(location, type, null);
            }
        }

        private void reportCurrentLocation() {
            MobiAuditApplication app = (MobiAuditApplication) getApplication();
            Location loc = app.geoBroker.getCurrentLocationN();
            reportLocation(loc);
        }

        public static void resetState() {
        }

        public static void resetCounters() {
        }

        @Override
        public IBinder onBind(Intent arg0) {
            // Binding is not supported; the service is only started.
            return null;
        }

        @Override
        public void onCreate() {
            // Set before reportCurrentLocation so the fix logged a few lines below is the one
            // marked "S".
            sendStartFlag = true;
            loadProfile();
            if (profile == null) {
                stopSelf();
                return;
            }
            if (profile.isGeoTrackingIsStoped()) {
                // Clearing profile makes onStartCommand skip broker setup and makes the report in
                // onDestroy write nothing.
                profile = null;
                stopSelf();
                return;
            }
            bindTracker();
            if (tracker == null) {
                stopSelf();
                return;
            }
            reportCurrentLocation();
            NotificationCompat.Builder nb;
            Notification nt;
            int ver;

            createSilentNotificationChannel();
            nb = new NotificationCompat.Builder(this, "MA_GEO_TRACKING_SILENT")
                    .setSmallIcon(R.drawable.stat_geo_tracking)
                    .setWhen(0)
                    .setSound(null)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(localize("message_tracking_location"));
            ver = Build.VERSION.SDK_INT;
            nt = nb.build();
            // API 34 and later need the location foreground service type passed explicitly; both
            // branches use notification id 5466.
            if (ver >= 34) {
                startForeground(5466, nt, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(5466, nt);
            }
            super.onCreate();
        }

        @Override
        public void onDestroy() {
            // Set before the final report so that record is marked "F"; it is written only if
            // profile and tracker were set up in onCreate.
            sendStopFlag = true;
            reportCurrentLocation();
            if (tracker != null) {
                tracker.close();
            }
            MobiAuditBaseApplication app = (MobiAuditApplication) getApplication();
            // The listener is cleared before the broker stops, so no further fixes are delivered
            // to this service.
            app.geoBroker.setServiceChangeListener(null);
            app.geoBroker.stop();
            super.onDestroy();
        }

        @Override
        public void onLocationChanged(Location location) {
            Date now = new Date();
            // The window is 9*60*1000 = 540000 ms. Example: after a fix written at 10:00:00, a fix
            // at 10:08:59 is dropped and one at 10:09:00 is written. The fix logged in onCreate
            // does not set lastUpdate.
            if ((lastUpdate != null) && ((now.getTime() - lastUpdate.getTime()) < 9 * 60 * 1000)) {
                return;
            }
            lastUpdate = now;
            reportLocation(location);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Configure the location request used for tracking.
            if (profile != null) {
                MobiAuditBaseApplication app = ((MobiAuditApplication) getApplication());
                LocationRequest mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // Fixes every 300000 ms, or as often as every 30000 ms. With the nine-minute
                // window, fixes arriving exactly every five minutes are written every other time
                // (0, 10, 20 minutes).
                mLocationRequest.setInterval(5 * 60 * 1000);
                mLocationRequest.setFastestInterval(30 * 1000);
                mLocationRequest.setSmallestDisplacement(0);
                app.geoBroker.setmLocationRequest(mLocationRequest);
                app.geoBroker.setServiceChangeListener(this);
                app.geoBroker.start();
            }
            return super.onStartCommand(intent, flags, startId);
        }

}
