/*
 * Exposes notification functions to a web page through JavascriptInterface methods and pushes
 * notification events back to it. Each page call carries a callbackId. Simple answers go through
 * execute, where the string a BridgeCallback returns is the result. register passes a RegisterTask
 * to dispatch, and the answer is sent later. payloadFromIntent turns notification intents into one
 * Firebase-style message object, both when the app was started from a notification and when one is
 * clicked.
 */
package app.notifications;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.fcm.MyFirebaseMessagingService;

import bridge.BridgeApi;
import bridge.BridgeCallback;
import bridge.BridgeContext;


public class NotificationsBridge extends BridgeApi
{
    /**
     * Builds the message object for an intent. A stored JSON payload is returned as it is.
     * Otherwise the object is rebuilt from the extras: every extra is copied into data, and the
     * Firebase metadata keys are renamed, so google.message_id becomes message_id and
     * google.delivered_priority becomes priority.
     */
    private JsonObject payloadFromIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        // When a pre-serialized payload is present, it wins outright and none of the other extras
        // are read.
        if (extras.containsKey("EXTRA_KEY_NOTIFICATION_PAYLOAD")) {
            return JsonParser.parseString(extras.getString("EXTRA_KEY_NOTIFICATION_PAYLOAD")).getAsJsonObject();
        }

        JsonObject payload = new JsonObject();

        // Wrap bundle extras in the Firebase message format
        JsonObject data = new JsonObject();
        payload.add("data", data);

        for (String key : extras.keySet()) {
            // Bundle.getString gives null for an extra that is not a String, and addProperty then
            // stores a JSON null under that key.
            data.addProperty(key, extras.getString(key));
        }
        // title, body and image are always present, set to JsonNull.INSTANCE.
        payload.add("title", JsonNull.INSTANCE);
        payload.add("body", JsonNull.INSTANCE);
        payload.add("image", JsonNull.INSTANCE);
        // Each metadata key is added only when the extra exists, so absent keys are left out of
        // the result rather than set to null.
        if (extras.containsKey("google.message_id")) {
            payload.addProperty("message_id", extras.getString("google.message_id"));
        }
        if (extras.containsKey("from")) {
            payload.addProperty("from", extras.getString("from"));
        }
        if (extras.containsKey("collapse_key")) {
            payload.addProperty("collapse_key", extras.getString("collapse_key"));
        }
        if (extras.containsKey("google.delivered_priority")) {
            payload.addProperty("priority", extras.getString("google.delivered_priority"));
        }

        return payload;
    }

    @Override
    public String getName() {
        return "NotificationsBridgeApi";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    private MobiAudit mobiAudit;

    @Override
    public int getTimeout()
    {
        return 10000;
    }

    @JavascriptInterface
	public void getPermissionStatus(int callbackId)
	{
		execute(callbackId, new BridgeCallback() {
			@Override
			public String execute() {
				// Always answers granted, without checking any permission.
				return new JsonPrimitive("granted").getAsString();
			}
		});
	}

	@JavascriptInterface
	public void isNotificationsAvailable(int callbackId)
	{
		execute(callbackId, new BridgeCallback() {
			@Override
			public String execute() {
				// String concatenation turns the boolean into the text true or false for the page.
				return "" + mobiAudit.areNotificationsAvailable();
			}
		});
	}

	@JavascriptInterface
	public void register(int callbackId)
	{
		// Registration answers asynchronously: RegisterTask, or later RegisterCallback, calls
		// respond with this same callbackId.
		dispatch(callbackId, new RegisterTask(this, callbackId));
	}

	@JavascriptInterface
	public void consumeStartedFromNotification(int callbackId)
	{
		execute(callbackId, new BridgeCallback() {
			@Override
			public String execute() {
				Intent intent = mobiAudit.getNotificationIntent();
				// Returns null when no notification intent is held.
				if (intent == null) return null;
				JsonObject payload = payloadFromIntent(intent);
                JsonObject result = new JsonObject();
				result.add("message", payload);
				// getBoolean yields false when the profileChanged extra is missing.
				result.add("profileChanged", new JsonPrimitive(intent.getExtras().getBoolean("profileChanged")));
				return result.toString();
			}
		});
	}

	@JavascriptInterface
	public void showNotification(int callbackId, final String payload)
	{
		execute(callbackId, new BridgeCallback() {
			@Override
			public String execute() {
				// Expects message.title, message.body and message.data.profile_id to be present,
				// otherwise a lookup returns null and the call throws. A missing image becomes an
				// empty string, and the whole original payload string is also passed on.
				JsonObject message = JsonParser.parseString(payload).getAsJsonObject().getAsJsonObject("message");
				String title = message.getAsJsonPrimitive("title").getAsString();
				String body = message.getAsJsonPrimitive("body").getAsString();
				String image = message.getAsJsonPrimitive("image") != null ? message.getAsJsonPrimitive("image").getAsString() : "";
				String profileId = message.get("data").getAsJsonObject().getAsJsonPrimitive("profile_id").getAsString();
				MyFirebaseMessagingService.showSurveyNotification(mobiAudit, profileId, title, body, image, payload);
				return null;
			}
		});
	}

	public void onNotificationClicked(Intent intent)
	{
		JsonObject payload = payloadFromIntent(intent);
		final JsonObject message = new JsonObject();
		message.add("message", payload);

		// The message is built on the calling thread, so the Runnable only sends it as an event
		// from the UI thread.
		runOnUi(new Runnable() {
			@Override
			public void run() {
				sendEvent("NotificationApi.MessageClicked", message.toString());
			}
		});
	}

	public void onNotificationReceived(final JsonObject notification)
	{
		runOnUi(new Runnable() {
			@Override
			public void run() {
				JsonObject payload = new JsonObject();
				// The received notification is wrapped under message, the same shape used for
				// click events.
				payload.add("message", notification);
				sendEvent("NotificationApi.MessageReceived", payload.toString());
			}
		});
	}

	public NotificationsBridge(BridgeContext context, MobiAudit mobiAudit) {
		super(context);
		this.mobiAudit = mobiAudit;
	}
}
