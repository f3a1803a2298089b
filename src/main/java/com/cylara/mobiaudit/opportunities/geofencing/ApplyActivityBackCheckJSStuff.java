/*
 * Lets a WebView page end its host activity through a JavaScript-callable close().
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * Exposed to the special pages as "BackCheck": the page closes the activity when it is done.
 */
public class ApplyActivityBackCheckJSStuff
{
	private final Activity activity;

	public ApplyActivityBackCheckJSStuff(Activity activity)
	{
		this.activity = activity;
	}

	@JavascriptInterface
	public void close()
	{
		// Set before finish so the caller receives RESULT_OK instead of the default canceled
		// result.
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
