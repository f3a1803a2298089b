/*
 * JavaScript bridge for the opportunity summary page, giving it the profile URL, localized strings
 * and the summary XML. getSummaryXML answers from the static cache in OpportunitySummaryFragment
 * when the ids match. Otherwise it posts to the profile's server in the background under a
 * cancellable progress dialog. Either way notifySummaryLoaded signals the page. oppFragment,
 * profile and surveyId must be set before the page calls in.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;

import app.storage.HttpClient;
import app.storage.UrlEncoder;

import dialogs.ProgressDialogFragment;

import app.i18n.LocalizationManager;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;

import java.util.Locale;

public class OppsSummaryJSStaff {
	
	OpportunitySummaryFragment oppFragment;
	private ProgressDialog loadingDialog;
	public Profile profile;
	public String surveyId; 

	private String getMyString(String what) {
		return LocalizationManager.getInstance().getStringOrFallback(what);
	}

	@JavascriptInterface
	public String getProfileURL() {
		return profile.getUrl();
	}

	
	/**
	 * Any lookup failure gives an empty string, so no exception reaches the page.
	 */
	@JavascriptInterface
	public String getStringFromRes(String name) {
		try {
			return getMyString(name);
		} catch (Exception ex) {
			return "";
		}
	}
	
	@SuppressLint("NewApi") @JavascriptInterface
	public void getSummaryXML() {
		// Cache hit: same survey and profile as the last non-empty fetch, so no request is made.
		if(surveyId.equals(OpportunitySummaryFragment.summarySurveyId) && profile.getId().equals(OpportunitySummaryFragment.summaryProfileId)) {
			oppFragment.notifySummaryLoaded(OpportunitySummaryFragment.summaryXml);
		} else {
			// load the summary from the server; onPostExecute runs on the UI thread
			loadingDialog = ProgressDialogFragment.createProgressDialog(oppFragment.getActivity(),
					getMyString("R.string.message_loading"));
			// Cancelling with back, but not by touching outside, leaves the screen through the
			// activity's back handling.
			loadingDialog.setCancelable(true);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					oppFragment.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((MobiAudit)oppFragment.getActivity()).onBackPressed();
						}
					});
				}	
			});
			Void params[] = {};  // dummy, this is a Void async task
			// Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
			// default serial executor.
			AsyncTask<Void,Void,String> task = new AsyncTask<Void,Void,String>() {
				@Override
				protected String doInBackground(Void... unused) {
					HttpClient httpClient = new HttpClient();
					// The survey id goes into the SurveyInstanceID query value, and the body asks
					// for an uncompressed summary only.
					httpClient.setUrl(String.format(Locale.US, "%s/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s",
							profile.getUrl(), surveyId));
					httpClient.setPostData(String.format(Locale.US, "username=%s&password=%s&compressed=false&onlysummary=true",
							UrlEncoder.encode(profile.getUsername()),
							UrlEncoder.encode(profile.getPassword())));
					// The cache fields are written on the background thread before the result is
					// returned to onPostExecute. A failed or empty answer is not kept for its ids,
					// so the next call asks the server again.
					OpportunitySummaryFragment.summaryXml = httpClient.post();
					boolean loaded = OpportunitySummaryFragment.summaryXml != null && !OpportunitySummaryFragment.summaryXml.isEmpty();
					OpportunitySummaryFragment.summarySurveyId = loaded ? surveyId : null;
					OpportunitySummaryFragment.summaryProfileId = loaded ? profile.getId() : null;
					return OpportunitySummaryFragment.summaryXml;
				}
				@Override
				protected void onPostExecute(String result) {
					try {
						// Any exception from closing the dialog is ignored, so the page is still
						// notified.
						loadingDialog.dismiss();
						loadingDialog.hide();
					} catch (Exception ex) {
					}
					oppFragment.notifySummaryLoaded(result);
					super.onPostExecute(result);
				}
			};

			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
	}
	
	/**
	 * Returns what the last fetch stored, which may be null or empty when it failed.
	 */
	@JavascriptInterface
	public String getTheSummaryString() {
		return OpportunitySummaryFragment.summaryXml;
	}
	
}
