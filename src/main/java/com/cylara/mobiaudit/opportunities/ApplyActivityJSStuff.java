/*
 * Receives the page's outcome calls from ApplyActivity's WebView and turns them into the
 * activity's result. close finishes with RESULT_OK and no data, and success adds EXTRAKEY_SUCCESS
 * true. fail either finishes at once, or first shows an error dialog whose dismissal finishes with
 * failure. getMyString lets the page read localized strings.
 */
package com.cylara.mobiaudit.opportunities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import app.i18n.LocalizationManager;

public class ApplyActivityJSStuff
{
	private final ApplyActivity activity;

	public ApplyActivityJSStuff(ApplyActivity activity)
	{
		this.activity = activity;
	}

	@JavascriptInterface
	public void close()
	{
		activity.setResult(Activity.RESULT_OK);

		activity.finish();
	}

	@JavascriptInterface
	public void fail(String jsonMessage)
	{
		String message = getMyString("R.string.message_oo_application_failed");
		if (jsonMessage == null || "".equals(jsonMessage))
		{
			fail();
		}
		else
		{
			try
			{
				JSONObject messageJson = new JSONObject(jsonMessage);
				message = messageJson.getString("message");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			final String text = message;
			// The page calls in on a background thread; the dialog is shown on the UI thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

					dialogBuilder.setMessage(Html.fromHtml(text)).setCancelable(false).setNegativeButton(getMyString("R.string.button_ok"), null)
							.setTitle(getMyString("R.string.title_error"));

					final AlertDialog alert = dialogBuilder.create();

					alert.show();

					// Finishing waits for the dialog to close, so the user sees the error first.
					alert.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							activity.finishWithFailure();
						}
					});
				}
			});
		}
	}

	@JavascriptInterface
	public void fail()
	{
		activity.finishWithFailure();
	}

	@JavascriptInterface
	public String getMyString(String key)
	{
		return LocalizationManager.getInstance().getStringOrFallback(key);
	}

	@JavascriptInterface
	public void success()
	{
		Intent intent = new Intent("RESULT_ACTION");

		intent.putExtra("EXTRAKEY_SUCCESS", true);

		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
