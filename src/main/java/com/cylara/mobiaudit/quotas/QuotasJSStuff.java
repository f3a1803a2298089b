/*
 * Connects JavaScript running in a WebView to the quota content provider. Each method exposed to
 * JavaScript builds a positional list of strings from its own parameters and from the current
 * survey or an inbox survey. callQuotaWebInterface sends that list as a query on a background
 * thread pool. The first result column, or the formatted exception, then goes back through
 * executeOSMCallback with a success flag, addressed by the numeric callback id JavaScript
 * supplied. setSurvey must run before any method that reads this.survey, or that method throws
 * before any callback is scheduled.
 */
package com.cylara.mobiaudit.quotas;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;

import errors.ExceptionFormatter;
import jsbridge.JsCallFormatter;
import jsbridge.JsEvaluator;

public class QuotasJSStuff {
	private final Profile profile;
	private final WebView webView;
	private final Context context;
	/**
	 * Set only through setSurvey and null until then.
	 */
	private Survey survey;

	@JavascriptInterface
	public void getQuotaCell(final int callback, final String cellName, String familyName, final boolean manualSelection) {
		// Placeholder family names from JavaScript are replaced by the survey's unescaped
		// family name.
		if ("null".equals(familyName) || "undefined".equals(familyName) || "current".equals(familyName)){
			familyName = this.survey.getFamilyNameUnescaped();
		}
		// Order matches what the provider's getQuotaCell reads: client, location, cell name,
		// family name, with the manual selection flag appended last.
		callQuotaWebInterface(callback, "getQuotaCell", this.survey.getClientID() + "", this.survey.getMystLocationID() + "", cellName, familyName + "", manualSelection + "");
	}

	@JavascriptInterface
	public void getQuotaTables(final int cb) {
		// Appending an empty string turns a null family id into the text null, which the provider
		// reads as no family.
		callQuotaWebInterface(cb, "getQuotaTables", this.survey.getClientID() + "", this.survey.getFamilyID() + "");
	}

	@JavascriptInterface
	public void getQuotaLevel(final int callback) {
		callQuotaWebInterface(callback, "getQuotaLevel", this.survey.getClientID() + "");
	}


	@JavascriptInterface
	public void getQuotaTable(final int callback, final int quotaId) {
		callQuotaWebInterface(callback, "getQuotaTable", this.survey.getClientID() + "", this.survey.getFamilyID() + "", quotaId + "");
	}

	@JavascriptInterface
	public void getFamilies(final int callback) {
		callQuotaWebInterface(callback, "getFamilies", this.survey.getClientID() + "");
	}

	@JavascriptInterface
	public void getQuotaCellStatus(final int callback, final String questionName) {
		// Question name first and family second, matching the reversed order the provider expects
		// for this path.
		callQuotaWebInterface(callback, "getQuotaCellStatus", questionName + "", this.survey.getFamilyID() + "");
	}

	@JavascriptInterface
	public void getQuotaStatus(final int callback, final String groupIndex, final String questionName) {
		// groupIndex and questionName are strings so JavaScript can pass null or undefined; either
		// way the provider receives text it treats as absent.
		callQuotaWebInterface(callback, "getQuotaStatus", this.survey.getClientID() + "", this.survey.getMystLocationID() + "", this.survey.getFamilyID() + "", groupIndex + "", questionName + "");
	}

	@JavascriptInterface
	public void getVersion(final int callback) {
		// The cast makes the varargs array hold one null element rather than be null itself; the
		// provider does not read it.
		callQuotaWebInterface(callback, "getVersion", (String) null);
	}

	@JavascriptInterface
	public void getReportData(final int callback, final long clientID, String locationID, String familyID) {
		// Client, location and family come from the caller rather than from the current survey.
		callQuotaWebInterface(callback, "getReportData", clientID + "", locationID + "", familyID + "");
	}

	@JavascriptInterface
	public void addToQuotaMatchesNotSynced(final int callback,  final String surveyId, final boolean choice, final String cellIds) {
		// The survey id must exist in the current profile's inbox. If it does not, inboxSurvey is null
		// and the next line throws.
		Survey inboxSurvey = InboxManager.getInstance().getInbox(profile.getId()).getSurveyById(surveyId);

		// Ids come from the inbox copy of the survey, not this.survey, and the survey id itself is
		// sent first.
		callQuotaWebInterface(callback, "addToQuotaMatchesNotSynced", surveyId , inboxSurvey.getClientID(), inboxSurvey.getFamilyID(), inboxSurvey.getMystLocationID(), choice + "", cellIds);
	}

	@JavascriptInterface
	public void getSamplePointStatus(final int callback, final boolean includePartialCount) {
		callQuotaWebInterface(callback, "getSamplePointStatus", this.survey.getClientID() + "", this.survey.getMystLocationID() + "", this.survey.getFamilyID() + "", includePartialCount + "");
	}

	@JavascriptInterface
	public void getUpperLevelStatus(final int callback, final boolean includePartialCount) {
		callQuotaWebInterface(callback, "getUpperLevelStatus", this.survey.getClientID() + "", this.survey.getMystLocationID() + "", this.survey.getFamilyID() + "", includePartialCount + "");
	}

	@JavascriptInterface
	public void getQuotaCompleteDefinitionAndProgress(final int callback, final boolean includePartialCount) {
		callQuotaWebInterface(callback, "getQuotaCompleteDefinitionAndProgress", this.survey.getClientID() + "", this.survey.getMystLocationID() + "", this.survey.getFamilyID() + "", includePartialCount + "");
	}

	@JavascriptInterface
	public void addToComplitionTargetsLocal(final int callback, final String surveyId, final boolean completed) {
		// The survey must exist in the profile's inbox; otherwise inboxSurvey is null and the next
		// line throws before any callback.
		Survey inboxSurvey = InboxManager.getInstance().getInbox(profile.getId()).getSurveyById(surveyId);

		// Sends the survey's server id, not the id given by JavaScript, as the first argument.
		callQuotaWebInterface(callback, "addToComplitionTargetsLocal", inboxSurvey.getServerID() , inboxSurvey.getClientID(), inboxSurvey.getFamilyID(), inboxSurvey.getMystLocationID(), completed + "");
	}

	@JavascriptInterface
	public void getStructureForSave(final int callback, String clientID, String familyID) {
		callQuotaWebInterface(callback, "getStructureForSave", clientID + "", familyID + "");
	}

	/**
	 * Calls run concurrently on the shared thread pool, so callbacks can reach JavaScript in a
	 * different order than the calls were made.
	 */
	private void callQuotaWebInterface(final int callback, final String methodName, final String... arguments){
		new AsyncTask<Void, Void, Void>(){
			private String result;
			private Exception error;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String qUrl = "content://br.com.shopperexperience.shoppermobile.quotasCP/" + methodName;
					// The profile id travels as the selection string and the arguments as
					// selectionArgs; the provider ignores projection and sort order.
					Cursor c = context.getContentResolver().query(Uri.parse(qUrl),
									null,  profile.getId(), arguments, null);

					// Reads column 0 of the first row; any exception here or thrown by the
					// provider, such as a number parse failure, is caught and reported as a
					// failure.
					c.moveToNext();
					result = c.getString(0);
					c.close();

				} catch (Exception e) {
					error = e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread; an error sends false with the formatted exception,
				// otherwise true with the result, which is null for write calls.
				if ( error != null){
					executeOSMCallback(callback, false, ExceptionFormatter.format(error));
				} else {
					executeOSMCallback(callback, true, this.result);
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public QuotasJSStuff(Context context, Profile profile, WebView webView) {
		this.context = context;
		this.profile = profile;
		this.webView = webView;
	}

	/**
	 * Formats the callback id and parameters into a JavaScript call and evaluates it in the
	 * WebView.
	 */
	public void executeOSMCallback(int callback,Object ... params) {
		String js = JsCallFormatter.format(callback,  params);

		JsEvaluator.evaluate(webView, js);
	}

	public Survey getSurvey() {
		return this.survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
	}
}
