/*
 * Runs as a foreground location service that posts a notification when a loaded opportunity lies
 * closer than 3 distance units. Fixes arrive from the application's geoBroker in
 * onLocationChanged, which throttles them. It reloads opportunities from OpportunityManager when
 * the fence is stale or far away, and otherwise scans the loaded rows. After a reload, the scan
 * runs from onProfileLoaded. Fields lastLocation, fenceLocation, currentRow and the last announced
 * site ids carry state between these callbacks.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import androidx.core.app.NotificationCompat;
import com.google.android.gms.location.LocationListener;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.SharedUtils;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;

import app.storage.GeoUtils;
import app.i18n.LocalizationManager;

import java.text.DecimalFormat;
import java.util.ArrayList;



public class GeoFencingService extends Service implements LocationListener, OpportunityManager.OpportunityListener
{

  /**
   * Set together with fenceLocation on each refresh, so whenever it is non-null, fenceLocation is
   * too.
   */
  Location lastLocation;
  Location fenceLocation;
  /**
   * Static and public, so other classes can change it. In this class it is only reset to false,
   * when a new site is announced.
   */
  public static boolean notified = false;

  /**
   * Site of the latest notification, checked on each update so the notification is cancelled once
   * the device moves away.
   */
  private MailboxRow currentRow;
  /**
   * Identify the last site announced with sound, and are null until the first one.
   */
  private String profileId;
  private String surveyInstanceId;

  private OpportunityManager opportunityManager;

  private long lastFenceTime = 0;
  long lastUpdateTime = 0;

  /**
   * At most two decimals, with trailing zeros dropped: 1.2345 gives "1.23" and 2.0 gives "2".
   */
  DecimalFormat distanceFormat = new DecimalFormat("#.##");

  @Override
  public IBinder onBind(Intent intent)
  {
    // Returning null means the service cannot be bound; it runs only through start requests.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    MobiAuditBaseApplication application = (MobiAuditApplication) getApplication();
    // Balanced accuracy, updates about every 3 minutes but no faster than every 1 minute, and only
    // after at least 10 metres of movement.
    LocationRequest locationRequest = LocationRequest.create();
    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    locationRequest.setInterval((long) 60000 * 3);
    locationRequest.setFastestInterval((long) 60000 * 1);
    locationRequest.setSmallestDisplacement(10);
    application.geoBroker.setmLocationRequest(locationRequest);
    // Routes geoBroker fixes to onLocationChanged; onDestroy clears this before stopping the
    // broker.
    application.geoBroker.setServiceChangeListener(this);
    application.geoBroker.start();
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    MobiAuditBaseApplication application = (MobiAuditApplication) getApplication();
    application.geoBroker.setServiceChangeListener(null);
    application.geoBroker.stop();
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(Location location)
  {
    updateGeoFencing(location);
  }

  @Override
  public void onProfileLoaded(Profile profile)
  {
    // Scans only when the manager reports no running tasks, using the location recorded before the
    // refresh.
    if (!opportunityManager.hasRunningTasks())
    {
      checkNearbyOpportunities(lastLocation);
    }
  }

  @Override
  public void onProfileRemoved(String profileId)
  {

  }

  private void updateGeoFencing(Location location)
  {
    long timeNow = System.currentTimeMillis();

    // simple throttle
    // 25 Seconds
    if (lastUpdateTime > 0 && (timeNow - lastUpdateTime) < (1000 * 25))
    {
      return;
    }

    // Stamped only when an update passes, so fixes arriving every 10 s are handled at 0, 30, 60 s
    // and so on.
    lastUpdateTime = timeNow;

    // check notification dismiss
    if (currentRow != null)
    {
      // Uses the same 3.0 cutoff as the scan. currentRow is not cleared, so each later update
      // cancels again, which has no effect when nothing is posted.
      double distance = GeoUtils.distanceBetween(new LatLng(location.getLatitude(), location.getLongitude()), currentRow.getLatLng());
      if (distance > 3.0)
      {
        // moved away: dismiss the notification
        dismissNotification();
      }
    }

    // check refresh fences
    // For first run and 12 hours
    if (lastLocation == null || (timeNow - lastFenceTime) > (1000 * 60 * 60 * 12)
        // for every 75 miles
        || GeoUtils.distanceMiles(location, fenceLocation) > 75)
    {
      // Reached on the first fix, after 12 hours (43,200,000 ms), or beyond 75 miles from
      // fenceLocation. lastLocation is tested first, so fenceLocation is only read after a refresh
      // has set it.
      lastLocation = location;
      refreshFence(lastLocation);
      // Skips the scan on refresh; onProfileLoaded runs it against lastLocation.
      return;
    }

    double distance = GeoUtils.distanceMiles(location, lastLocation);
    // 0.01 miles is about 16 metres. Smaller moves leave lastLocation unchanged, so slow drift
    // builds up until it crosses that.
    if (distance > 0.01)
    {
      lastLocation = location;
      checkNearbyOpportunities(lastLocation);
    }
  }

  private void checkNearbyOpportunities(Location location)
  {
    ArrayList<MailboxRow> rows = opportunityManager.getRowsForAllProfiles();
    MailboxRow nearestRow = null;
    // Any start value of 3 or more means "none yet", because only rows closer than 3 replace it.
    // For example, rows at 2.5 and 1.0 leave 1.0.
    double nearestDistance = 13;
    for (MailboxRow row : rows)
    {
      if (row.getLatLng() == null) continue; // no parsable location: never near
      double distance = GeoUtils.distanceBetween(new LatLng(location.getLatitude(), location.getLongitude()), row.getLatLng());
      if (distance < 3d)
      {
        if (nearestDistance > distance)
        {
          nearestRow = row;
          nearestDistance = distance;
        }
      }
    }

    if (nearestRow != null)
    {
      if (nearestDistance < 3)
      {
        // Same site as last time: repost silently, and only while notified is false. On the first
        // scan profileId is null, so this test fails and the site is treated as new.
        if (nearestRow.getProfileId().equals(profileId) && nearestRow.getSurveyInstanceId().equals(surveyInstanceId))
        {
          if (!notified)
          {
            currentRow = nearestRow;
            showFenceNotification(nearestRow, nearestDistance, false);
          }
        } else
        {
          // A new nearest site: remember its ids, reset notified and post with sound.
          profileId = nearestRow.getProfileId();
          surveyInstanceId = nearestRow.getSurveyInstanceId();

          currentRow = nearestRow;
          notified = false;
          showFenceNotification(nearestRow, nearestDistance, true);
        }
      }
    }
  }

  private void dismissNotification()
  {
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Same id as showFenceNotification, so this cancels only the site notification and leaves the
    // foreground one (5465).
    notificationManager.cancel(12352);
  }

  private void refreshFence(Location location)
  {
    fenceLocation = location;
    lastFenceTime = System.currentTimeMillis();

    // Set before the load starts, so this service is the listener for it.
    opportunityManager.setListener(this);
    opportunityManager.loadAllOpportunities(new LatLng(location.getLatitude(), location.getLongitude()));
  }

  @Override
  public void onCreate()
  {
    opportunityManager = OpportunityManager.getSecondaryInstance();
    createGeoChannel();
    createSilentGeoChannel();

    // Foreground notification on the soundless channel, so posting it makes no sound.
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this, "MA_GEO_FENCING_SILENT")
            .setSmallIcon(R.drawable.stat_geofencing)
            .setWhen(0)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getSettingText("R.string.title_oppos_service_sub"));

    Intent i = new Intent(this, SharedUtils.MAIN_ACTIVITY_CLASS);
    i.putExtra("com.NEWmobiAudit.BACK_FROM_GEO_FENCING", true);
    // From API 31 a PendingIntent needs an explicit mutability flag.
    PendingIntent pi = PendingIntent.getActivity(this, 0, i, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE :  0);
    builder.setContentIntent(pi);
    Notification notification = builder.build();
    // From API 34 a location foreground service must pass the location type here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(5465, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(5465, notification);
    }


    super.onCreate();
  }

  private void createGeoChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Create the NotificationChannel
      CharSequence name = GeoFencingService.this.getSettingText("settings_geofence");
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel mChannel = new NotificationChannel("MA_GEO_FENCING", name, importance);
      // Register the channel with the system. You can't change the importance
      // or other notification behaviors after this.
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(mChannel);
    }
  }

  private void createSilentGeoChannel()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // Create the NotificationChannel
      CharSequence name = GeoFencingService.this.getSettingText("settings_geofence");
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel mChannel = new NotificationChannel("MA_GEO_FENCING_SILENT", name, importance);
      // Register the channel with the system. You can't change the importance
      // or other notification behaviors after this.
      mChannel.setSound(null, null);
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(mChannel);
    }
  }

  private String getSettingText(String key)
  {
    return LocalizationManager.getInstance().getStringOrFallback(key);
  }

  private void showFenceNotification(MailboxRow siteInfo, double distance, boolean sound)
  {
    if (siteInfo == null)
    {
      return;
    }

    String title = getSettingText("R.string.title_oppos_service_notification");

    String hereTitle = siteInfo.getLocationName();
    if (hereTitle == null) hereTitle = "";

    // For example, name "Cafe" at 1.2345 gives "Cafe", a newline, the localized distance label,
    // "1.23" and the miles label. fromHtml removes markup from the name.
    String message = Html.fromHtml(hereTitle) + " \n"
        + (getSettingText("R.string.oppos_distance") + "") + " " + distanceFormat.format(distance) + " " + (getSettingText("R.string.miles_short")) + "";

    message = message.trim();
    title = getString(R.string.app_name) + ": " + title;
    // From API 26 the channel decides the sound, so a silent repost goes to the silent channel.
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(this, sound ? "MA_GEO_FENCING" : "MA_GEO_FENCING_SILENT")
            .setSmallIcon(R.drawable.stat_oo_found)
            .setContentTitle(title)
            .setContentText(message);
    if (sound) {
      // Sound and auto-cancel apply only to the first post for a site; silent reposts stay until
      // dismissed or cancelled.
      Uri noti = Settings.System.DEFAULT_NOTIFICATION_URI;
      builder.setSound(noti, AudioManager.STREAM_NOTIFICATION);
      builder.setAutoCancel(true);
    }

    final Intent intent = new Intent(this, SharedUtils.MAIN_ACTIVITY_CLASS);
    // Non-null here, because the scan skips rows whose getLatLng is null and a parsed value is
    // cached.
    LatLng ll = siteInfo.getLatLng();
    Bundle b = new Bundle();
    b.putDouble("com.NEWmobiAudit.EXTRAKEY_GEO_LAT123", ll.latitude);
    b.putDouble("com.NEWmobiAudit.EXTRAKEY_GEO_LON432", ll.longitude);
    b.putBoolean("com.NEWmobiAudit.BACK_FROM_GEO_FENCING", true);
    intent.putExtras(b);
    PendingIntent deleteIntent = null;
    // FLAG_UPDATE_CURRENT replaces the extras of the existing request-code-0 PendingIntent, so a
    // tap opens the latest site.
    PendingIntent clickIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE |  PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(clickIntent);
    Intent dismissIntent = new Intent(getApplicationContext(), GeoFencingNotificationDeletedBroadcastReceiver.class);
    // Sends a broadcast to GeoFencingNotificationDeletedBroadcastReceiver when the notification is
    // dismissed.
    deleteIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, dismissIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
    builder.setDeleteIntent(deleteIntent);

    // Reusing id 12352 replaces any earlier site notification instead of adding another.
    final NotificationManager mNotifyMgr =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Builds the notification and issues it.
    mNotifyMgr.notify(12352, builder.build());
  }

  @Override
  public void onImageLoaded(String url, Boolean success)
  {

  }
}
