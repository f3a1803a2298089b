package com.cylara.mobiaudit.fcm;

import androidx.core.app.NotificationCompat;
import app.i18n.LocalizationManager;
import com.google.gson.JsonObject;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.storage.HttpClient;
import app.storage.UrlEncoder;
import app.notifications.NotificationsBridge;

import com.NEWmobiAudit.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.MobiAuditSettings;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileStore;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

// [START firebase_service]
public class MyFirebaseMessagingService extends FirebaseMessagingService
{

	/**
	 * A weak reference keeps the service from holding the activity. get() can return null once it
	 * is gone.
	 */
	public static WeakReference<NotificationsBridge> activityRef;

	/**
	 * Shared across service instances. It is null until the first showNotification.
	 */
	private static Long lastNotificationTime = null;

	/**
	 * The fixed id 5322 means each survey notification replaces the previous one. It does not
	 * replace the id 5321 used by showNotification.
	 */
	public static void showSurveyNotification( Context context, String profileIdString, String notificationTitle, String message, String imageUrl, String eventData )
	{
		// A null profile id throws before a channel or notification is created.
		if ( profileIdString!=null ) {

		} else {
			throw new RuntimeException("Missing profile_id!");
		}

		// Create a notification channel for Oreo devices
		createInboxChannel(context, "MA_INBOX_NOTIFICATIONS", "title_settings_inbox_notification", "title_sub_settings_inbox_notification");

		if ( notificationTitle == null ) {
			notificationTitle = "";
		}


				Bitmap decodedImage = null;
				try
				{
					// The download runs on the calling thread. An empty or bad URL, as sent when
					// there is no image, throws and is caught, so the notification posts without a
					// picture.
					URL imageUrlObject = new URL(imageUrl);
					try (InputStream imageStream = imageUrlObject.openStream()) {
						decodedImage = BitmapFactory.decodeStream(imageStream);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

					NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MA_INBOX_NOTIFICATIONS")
					.setSmallIcon(R.drawable.stat_new_survey);

					if (decodedImage!=null){
						builder = builder.setStyle(
								new NotificationCompat.BigPictureStyle().bigPicture(decodedImage));
					}

					builder.setContentTitle(notificationTitle)
					.setContentText(message)
					.setAutoCancel(true);

        Intent intentMainActivity = new Intent(context, MobiAuditSettings.MAIN_ACTIVITY_CLASS);
				Bundle extras = new Bundle();
				extras.putBoolean("EXTRAKEY_BACK_FROM_CUSTOM_NOTIFICATION", true);
				extras.putString("profile_id", profileIdString);

				extras.putString("EXTRA_KEY_NOTIFICATION_PAYLOAD",eventData);
				// Both notifications open the same activity. Extras do not make PendingIntents
				// distinct, so this one takes its notification's id as request code: with the
				// request code 0 of showNotification, FLAG_UPDATE_CURRENT would replace these
				// extras. Android 12+ requires an explicit mutability flag.
				intentMainActivity.putExtras(extras);

				// Creates the PendingIntent
				PendingIntent notifyPendingIntent =
					PendingIntent.getActivity(
						context,
						5322,
						intentMainActivity,
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT
					);

				//  set the pending intent as notification intent.
				builder.setContentIntent(notifyPendingIntent);

				// Issues the notification
				NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				// Builds the notification and issues it.
				mNotifyMgr.notify(5322, builder.build());
}

	private void sendCustomNotification(RemoteMessage message)
	{
		RemoteMessage.Notification notification = message.getNotification();
		String eventData = buildMessageData(message).toString();

		showSurveyNotification( this, message.getData().get("profile_id"), notification.getTitle(), notification.getBody(), notification.getImageUrl()!=null?notification.getImageUrl().toString():"", eventData );


	}

	private void showNotification( String title, String body )
	{
		// Create a notification channel for Oreo devices
		createInboxChannel(this, "MA_INBOX_NOTIFICATIONS", "title_settings_inbox_notification", "title_sub_settings_inbox_notification");


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MA_INBOX_NOTIFICATIONS")
            .setSmallIcon(R.drawable.stat_new_survey)
            .setContentTitle(title)
            .setContentText(body);

        // uptimeMillis is not affected by wall-clock changes, so setting the clock back cannot
        // block or force the sound.
        long time = SystemClock.uptimeMillis();

        // play the sound at most once a minute
        if ( lastNotificationTime==null || time-lastNotificationTime>=60000 )
        {
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_NOTIFICATION)
                .setAutoCancel(true);
        }

		// The time is updated even when no sound plays, so a steady stream stays silent. For
		// example, sound plays at 0 s, then nothing at 40 s and 80 s, because only 40 s have
		// passed since the previous one each time.
		lastNotificationTime = time;

		Intent intentMainActivity = new Intent(this, MobiAuditSettings.MAIN_ACTIVITY_CLASS);
        Bundle extras = new Bundle();
        extras.putBoolean("EXTRAKEY_BACK_FROM_NOTIFICATION", true);
        intentMainActivity.putExtras(extras);

		// Creates the PendingIntent
		PendingIntent notifyPendingIntent =
			PendingIntent.getActivity(
				this,
				0,
				intentMainActivity,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT
			);

		//  set the pending intent as notification intent.
		builder.setContentIntent(notifyPendingIntent);

		// Issues the notification
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Builds the notification and issues it.
		mNotifyMgr.notify(5321, builder.build());
	}


	/**
	 * Android 8+ needs a channel before posting. Creating an existing id again keeps its
	 * importance and updates only the name and description.
	 */
	private static void createInboxChannel(Context context, String channelId, String nameKey, String descriptionKey)
	{
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			CharSequence name = MyFirebaseMessagingService.getMyString("title_settings_inbox_notification");
			String description = MyFirebaseMessagingService.getMyString("title_sub_settings_inbox_notification");

			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);

		}
	}

	private static String getMyString(String textName)
	{
		return LocalizationManager.getInstance().getStringOrFallback(textName);
	}


	private void handleNewSurveyMessage( RemoteMessage message )
	{
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext());
		// The preference defaults to on when it was never set.
		boolean enabled = defaultSharedPreferences.getBoolean("pref_inbox_notifications", true);
		if ( !enabled ) {
			MobiAudit.onInboxNotificationsDisabled();
			return;
		}

		String profileIdString = message.getData().get("profile_id");

		ProfileStore store = ProfileStore.getInstance();
		// Loads before lookup. A profile id unknown to the store ends handling silently.
		store.load();

		Profile profile = store.getProfile( profileIdString );
		if ( profile == null ) {
			// OK, not us
			return;
		}

		// An inactive profile is unregistered in the background, and nothing is shown.
		if ( !profile.getActive() ) {
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground( Void... params )
				{

					HttpClient client = new HttpClient();
					// Locale.US keeps URL and body formatting independent of the device locale.
					client.setUrl(String.format(Locale.US, "%s/mobiaudit/UnregisterNotification.asp", profile.getUrl()) );

					// Encoding keeps an & or = inside the credentials from splitting the fields.
					String requestBody = String.format(Locale.US, "username=%s&password=%s&application=1001",
						UrlEncoder.encode(profile.getUsername()),
						UrlEncoder.encode(profile.getPassword()));
					client.setPostData( requestBody );

					String xmlResult = client.post();

					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			return;
		}

		String titleString = message.getData().get("survey_title");
		String locationString = message.getData().get("survey_location");

		// A key present with a null value becomes an empty string, giving text such as "title - ".
		if ( titleString == null ) { titleString = ""; }
		if ( locationString == null ) { locationString = ""; }

		showNotification(getString(R.string.app_name) + ": " + getMyString("R.string.message_gcm_new_surveys"), titleString
				+ " - " + locationString);

	}

	private void dispatchMessage(RemoteMessage message)
	{
		// use profile store to get profile from profile_id available in message data
		ProfileStore profileStore = ProfileStore.getInstance();
		profileStore.load();

		String profileIdString = message.getData().get("profile_id");
		Profile profile = profileStore.getProfile(profileIdString);
		if ( profile == null ) return;

		// get notifications active profile from profile store
		Profile activeProfile = profileStore.getActiveProfile();

		boolean activeProfileMatch = false;

		if ( activeProfile !=null && profileIdString.equals(activeProfile.getId()) ) {
			activeProfileMatch = true;
		}

		NotificationsBridge activityBridge = null;
		if ( activityRef != null )
		{
			activityBridge = activityRef.get();
		}

		// Delivery is in-app only for the active profile while the bridge is still reachable.
		// Otherwise a notification is posted when getNotification() is non-null; messages where
		// getNotification() is null are dropped.
		if ( activeProfileMatch  && activityBridge !=null ) {

			activityBridge.onNotificationReceived(buildMessageData(message));

		} else {
			if ( message.getNotification()!=null ) {
				sendCustomNotification(message);
			}
		}
	}

	/**
	 * Adds title, body and image only when getNotification() is non-null, and image only when
	 * getImageUrl() is set. Every getData() entry is copied under "data".
	 */
	public JsonObject buildMessageData(RemoteMessage message)
	{

		JsonObject notification = new JsonObject();

		RemoteMessage.Notification messageNotification = message.getNotification();
		if ( messageNotification!=null ) {
			notification.addProperty("title", messageNotification.getTitle() );
			notification.addProperty("body", messageNotification.getBody() );
			if ( messageNotification.getImageUrl()!=null ) {
				notification.addProperty("image", messageNotification.getImageUrl().toString() );
			}
		}

		notification.addProperty("message_id", message.getMessageId() );
		notification.addProperty("from", message.getFrom() );
		notification.addProperty("collapse_key", message.getCollapseKey() );
		notification.addProperty("priority", message.getPriority() );

		JsonObject jsonDataForNotifications = new JsonObject();
		notification.add("data", jsonDataForNotifications );

		for ( Map.Entry<String, String> entry : message.getData().entrySet() ) {
			jsonDataForNotifications.addProperty( entry.getKey(), entry.getValue() );
		}

		return notification;
	}

	/**
	 * Called when message is received.
	 *
	 * @param message Object representing the message received from Firebase Messaging.
	 */
	// [START receive_message]
	@Override
	public void onMessageReceived( RemoteMessage message )
	{
		// A message counts as a new-survey alert only when getNotification() is null and both survey
		// keys are present. Everything else goes to dispatchMessage.
		if ( message.getNotification()==null && message.getData().containsKey("survey_title") && message.getData().containsKey("survey_location") ) {
			handleNewSurveyMessage(message);
			return;
		}

		dispatchMessage(message);
	}
	// [END receive_message]
}
// [END firebase_service]
