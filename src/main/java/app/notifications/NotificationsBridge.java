package app.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.fcm.MyFirebaseMessagingService;

import bridge.BridgeApi;
import bridge.BridgeCallback;

import u3.n_2;
import u3.o_2;
import u3.q_2;
import u3.r_2;

public class NotificationsBridge extends BridgeApi
{
    /**
     * A stored payload extra is used as is. Otherwise the bundle extras are rebuilt into the same
     * message shape.
     */
    private o_2 payloadFromIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras.containsKey("EXTRA_KEY_NOTIFICATION_PAYLOAD")) {
            return q_2.d(extras.getString("EXTRA_KEY_NOTIFICATION_PAYLOAD")).b();
        }

        o_2 payload = new o_2();

        // Wrap bundle extras in the Firebase message format
        o_2 data = new o_2();
        payload.i("data", data);

        for (String key : extras.keySet()) {
            // Every extra is read with getString, whatever type it was stored as.
            data.l(key, extras.getString(key));
        }
        // title, body and image are always present, set to n_2.a.
        payload.i("title", n_2.a);
        payload.i("body", n_2.a);
        payload.i("image", n_2.a);
        // Known extras are copied under message field names, e.g. google.delivered_priority
        // becomes priority.
        if (extras.containsKey("google.message_id")) {
            payload.l("message_id", extras.getString("google.message_id"));
        }
        if (extras.containsKey("from")) {
            payload.l("from", extras.getString("from"));
        }
        if (extras.containsKey("collapse_key")) {
            payload.l("collapse_key", extras.getString("collapse_key"));
        }
        if (extras.containsKey("google.delivered_priority")) {
            payload.l("priority", extras.getString("google.delivered_priority"));
        }

        return payload;
    }

    @Override
    public String getApiName() {
        return "NotificationsBridgeApi";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    private MobiAudit mobiAudit;

    @Override
    public int getCallTimeout()
    {
        return 10000;
    }

    @JavascriptInterface
	public void getPermissionStatus(int callbackId)
	{
		invoke(callbackId, new BridgeCallback() {
			@Override
			public String call() {
				// Always answers "granted". No permission check is made here.
				return new r_2("granted").d();
			}
		});
	}

	@JavascriptInterface
	public void isNotificationsAvailable(int callbackId)
	{
		invoke(callbackId, new BridgeCallback() {
			@Override
			public String call() {
				// The boolean is sent as the string "true" or "false".
				return "" + mobiAudit.areNotificationsAvailable();
			}
		});
	}

	@JavascriptInterface
	public void register(int callbackId)
	{
		// Runs async. RegisterTask answers through bridge.respond with this callbackId.
		invokeAsync(callbackId, new RegisterTask(this, callbackId));
	}

	@JavascriptInterface
	public void consumeStartedFromNotification(int callbackId)
	{
		invoke(callbackId, new BridgeCallback() {
			@Override
			public String call() {
				Intent intent = mobiAudit.getNotificationIntent();
				// When there is no notification intent, the callback returns null.
				if (intent == null) return null;
				o_2 payload = payloadFromIntent(intent);
                o_2 result = new o_2();
				result.i("message", payload);
				// profileChanged is false when the extra is absent.
				result.i("profileChanged", new r_2(intent.getExtras().getBoolean("profileChanged")));
				return result.toString();
			}
		});
	}

	@JavascriptInterface
	public void showNotification(int callbackId, final String payload)
	{
		invoke(callbackId, new BridgeCallback() {
			@Override
			public String call() {
				o_2 message = q_2.d(payload).b().p("message");
				String title = message.q("title").d();
				String body = message.q("body").d();
				// Only image may be missing, and it falls back to an empty string.
				String image = message.q("image") != null ? message.q("image").d() : "";
				String profileId = message.n("data").b().q("profile_id").d();
				// The raw payload string is passed along with the extracted fields.
				MyFirebaseMessagingService.showSurveyNotification(mobiAudit, profileId, title, body, image, payload);
				return null;
			}
		});
	}

	public void onNotificationClicked(Intent intent)
	{
		// The event is built on the calling thread and sent from the UI thread.
		o_2 payload = payloadFromIntent(intent);
		final o_2 message = new o_2();
		message.i("message", payload);

		postToUi(new Runnable() {
			@Override
			public void run() {
				sendEvent("NotificationApi.MessageClicked", message.toString());
			}
		});
	}

	public void onNotificationReceived(final o_2 notification)
	{
		postToUi(new Runnable() {
			@Override
			public void run() {
				o_2 payload = new o_2();
				payload.i("message", notification);
				sendEvent("NotificationApi.MessageReceived", payload.toString());
			}
		});
	}

	protected NotificationsBridge() {
		super(null);
	}
}
