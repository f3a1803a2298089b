/*
 * Bridge object whose JavaScriptInterface methods page script in the user guide WebView can call:
 * one starts the demo tour through the owning fragment, one returns the app version name, and one
 * always reports tour mode as off.
 */
package com.cylara.mobiaudit.belrivio;

import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.MobiAuditBaseApplication;

public class UserGuideDialogJSStuff {

	private final UserGuideDialogFragment fragment;
	
	public UserGuideDialogJSStuff(UserGuideDialogFragment fragment) {
		this.fragment = fragment;
	}

	@JavascriptInterface
	public void takeATour() {
		fragment.startTour();
	}
	
	@JavascriptInterface
	public String getVersion() {
		return MobiAuditBaseApplication.getVersionName();
	}
	
	@JavascriptInterface
	public boolean getTourModeEnabled() {
		return false;
	}
}
