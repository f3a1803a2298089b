/*
 * Shows the summary of one opportunity in a WebView that loads a bundled HTML page, with an
 * OppsSummaryJSStaff bridge exposed as the MobiAudit script object. The profile and survey
 * instance ids are static fields set through setSummaryIds before the view is created, and the
 * bridge receives them before the page loads. Applying goes through startApply, from a button or a
 * menu item, which opens ApplyActivity for a result. A successful result marks the selected
 * mailbox applied and sets a static flag; the next onResume clears it, reloads the opportunities
 * and shows their tab. The static summary fields cache the last fetched summary for the bridge.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import dialogs.HasErrorCode;
import dialogs.HasMessage;

import app.i18n.LocalizationManager;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileStore;

/**
 * Handles presentation of the loaded opportunity (Mailbox) item.
 */
public class OpportunitySummaryFragment extends Fragment implements HasErrorCode, HasMessage {
	
	/**
	 * Static, so the ids set by setSummaryIds are shared by every instance and read when the view
	 * is built.
	 */
	private static String profileId;
	private static String instanceId; // survey instance ID
	private WebView webView;
	private LinearLayout contentLayout;
	
	/**
	 * Set on a successful apply result and cleared in onResume, which the framework calls after
	 * onActivityResult.
	 */
	private static boolean applyResultPending;
	
	private String getMyString(String what) {
		return LocalizationManager.getInstance().getStringOrFallback(what);
	}
	
	public void setSummaryIds(String profileId, String instanceId) {
		OpportunitySummaryFragment.profileId = profileId;
		OpportunitySummaryFragment.instanceId = instanceId;
	}

	private void startApply() {
		
		// An already applied mailbox only gets a toast, and no second apply screen is started.
		Boolean applyed = MobiAuditBaseApplication.selectedMailbox.getApplyed();
		
		if(applyed) {
			Toast.makeText(MobiAuditBaseApplication.getAppContext(), getMyString("R.string.oppo_apply_applyed"),
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// start the apply screen for a result
		Intent applyIntent = new Intent(getActivity(), ApplyActivity.class);
		applyIntent.putExtra("EXTRAKEY_INSTANCE_ID", instanceId);
		applyIntent.putExtra("EXTRAKEY_PROFILE_ID", profileId);
		startActivityForResult(applyIntent, 34449);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches the request code that startApply passes to startActivityForResult.
		if(requestCode == 34449) {
			if(data != null && data.hasExtra("EXTRAKEY_SUCCESS")) {
				MobiAudit activity = (MobiAudit) getActivity();
				boolean success = data.getBooleanExtra("EXTRAKEY_SUCCESS", false);
				if(success) {
					// record locally; after the process was restarted there is no item to mark
					if(MobiAuditBaseApplication.selectedMailbox != null)
						MobiAuditBaseApplication.selectedMailbox.setApplyed(true);
					applyResultPending = true;
					Toast.makeText(activity, getMyString("R.string.oppo_apply_success_toast"), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	private void setApplyMenuLabel(Menu menu) {
		MenuItem mi = menu.findItem(R.id.menu_apply);
		mi.setTitle(getMyString("R.string.button_apply"));
	}
	
	private void setApplyButtonLabel(LinearLayout ll) {
		Button b = (Button)ll.findViewById(R.id.buttonApply);
		b.setText(getMyString("R.string.button_apply"));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		inflater.inflate(R.menu.oo_summary_fragment, menu);
		setApplyMenuLabel(menu);
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" }) @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		MobiAuditBaseApplication.getInstance().applyCurrentLocale();
		setHasOptionsMenu(true);

		contentLayout = (LinearLayout) inflater.inflate(R.layout.opportunity_summary, container, false);
		webView = (WebView) contentLayout.findViewById(R.id.webView);
		setApplyButtonLabel(contentLayout);
		Button applyButton = (Button)contentLayout.findViewById(R.id.buttonApply);
		applyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startApply();
			}
			
		});
		
		// The fragment instance is kept when the activity is recreated, for example on rotation.
		setRetainInstance(true);

		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Wide viewport and overview mode are set only from KitKat on.
		int sdkInt = Build.VERSION.SDK_INT;
		if(sdkInt >= Build.VERSION_CODES.KITKAT) {
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setAllowFileAccessFromFileURLs(false);
		// Debugging of page content is turned on only in test builds.
		if(MobiAuditBaseApplication.isTestBuild()) {
			if(sdkInt >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult mResult) {

			         AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			         b.setMessage(Html.fromHtml(message))
	                 .setCancelable(false)
	                 .setNegativeButton(getMyString("R.string.button_ok"), null)
	                 .setTitle(getMyString("R.string.title_alert"));
	         final AlertDialog alert = b.create();
	         alert.show();
	         
	         //  In order to make javascript alerts behave like normal android alerts, we set 
	         //  OnDismissListener, and once the alert is dismissed, then confirm() method is 
	         //  called which will allow the remaining part of the javascript's code to 
	         //  execute...same way it happens on web pages...

	         alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
	            

				@Override
				public void onDismiss(DialogInterface dialog) {
					mResult.confirm();
					
				}
	         });

				return true;
				};

				@Override
				public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
				new AlertDialog.Builder(getActivity())
				.setTitle(getMyString("R.string.title_confirm"))
				.setMessage(message)
				.setPositiveButton(getMyString("R.string.button_ok"),
				new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				result.confirm();
				}
				})
				.setNegativeButton(getMyString("R.string.button_cancel"),
				new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				result.cancel();
				}
				})
				.setCancelable(false)
				.create()
				.show();
				return true;
				};
		

		});		
		
		// The bridge fields are set before loadUrl, so page scripts calling getProfileURL or
		// getSummaryXML find the profile and survey id.
		Profile p = ProfileStore.getInstance().getProfile(profileId);
		OppsSummaryJSStaff mailmanJSStaff = new OppsSummaryJSStaff();
		webView.addJavascriptInterface(mailmanJSStaff, "MobiAudit");
		mailmanJSStaff.oppFragment = this;
		mailmanJSStaff.profile = p;
		mailmanJSStaff.surveyId = instanceId;
		webView.loadUrl("file:///android_asset/www/opportunities/oppsSummary.html");

		return contentLayout;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		// The menu item and the apply button both use startApply.
		case R.id.menu_apply:
			startApply();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		if(applyResultPending) {
			applyResultPending = false;
			((MobiAudit) getActivity()).reloadOpportunities();
			((MobiAudit) getActivity()).showOpportunitiesTab(true);
		}
		super.onResume();
	}
	
	@Override
	public String getMessage() {
		return getMyString("R.string.web_survey_summary");
	}

	@Override
	public int getErrorCode() {
		return 22;
	}
	
	/**
	 * A one-entry cache: summaryXml is reused only while summarySurveyId and summaryProfileId
	 * match the ids asked for.
	 */
	public static String summaryXml; // last shown summary XML available for Javascript calls
	public static String summarySurveyId;
	public static String summaryProfileId;
	
	/**
	 * Bridge calls arrive off the UI thread, so the WebView is touched through runOnUiThread. The
	 * page is only told to run summaryLoaded(), and the text stays in summaryXml for
	 * getTheSummaryString. If the fragment has no activity, nothing happens.
	 */
	public void notifySummaryLoaded(final String dataForWebView) {
		Activity act = getActivity();
		if(act != null) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(webView != null) {
						webView.loadUrl("javascript:summaryLoaded()");
					}
				}			
			});
		}		
	}
	
}
