/*
 * Foreground service that shows a silent notification on its own channel and stays in the
 * foreground. onCreate makes sure the channel exists, builds a notification whose tap opens
 * SurveyActivity with a boolean extra, and starts the foreground with a fixed id. Binding is
 * refused and start commands get the default handling.
 */
package com.cylara.mobiaudit.survey;

import androidx.core.app.NotificationCompat;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.NEWmobiAudit.R;

import app.i18n.LocalizationManager;


public class HeartBeatService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        // From Android 8 the channel must exist before the notification is posted on it; the
        // builder uses the same id string.
        createChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MA_SURVEY_HEARTBEAT_SILENT")
            .setSmallIcon(R.drawable.stat_completing)
            .setWhen(0L)
            .setSound(null)
            .setContentTitle(getString(R.string.app_name) + ": " + localize("R.string.title_survey_completing_service"))
            .setContentText(localize("R.string.title_survey_completing_service_sub"));

        Intent openSurveyIntent = new Intent(this, SurveyActivity. class);
        openSurveyIntent.putExtra("EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT", true);

        // FLAG_IMMUTABLE is required from Android 12; FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing PendingIntent with request code 0.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, openSurveyIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = builder.build();
        // From Android 14 the foreground type must be passed and must match the manifest; both
        // branches use the same nonzero id, which startForeground requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(8465, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(8465, notification);
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The default Service handling returns START_STICKY, or its compatibility variant.
        return super.onStartCommand(intent, flags, startId);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {
        // The runtime check guards the API 26 classes; @TargetApi only affects lint. The sound is
        // cleared because IMPORTANCE_DEFAULT would otherwise play one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                "MA_SURVEY_HEARTBEAT_SILENT", localize("title_survey_completing_service"), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setSound(null, null);
            mChannel.setDescription(localize("title_survey_completing_service_sub"));

            NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    private String localize(String messageKey) {
        return LocalizationManager.getInstance().getStringOrFallback(messageKey);
    }

}
