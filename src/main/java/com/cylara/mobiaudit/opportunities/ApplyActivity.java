/*
 * Hosts a WebView that shows a bundled report page or a server page, and turns the page's outcome
 * into this activity's result. onCreate configures the WebView, registers JavaScript bridges and
 * picks one of three paths from the intent extras: a local quota report with the quotas bridge, a
 * local ECS summary report with a dataset bridge, or a background fetch of the identity alias,
 * which is then placed into a server URL. Dataset queries answer through numbered JavaScript
 * callbacks, using a database and table created lazily behind synchronized getters. Audio and
 * video downloads open a player; others go to the download manager.
 */
package com.cylara.mobiaudit.opportunities;

import com.google.gson.JsonObject;
import com.google.gson.Gson;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.opportunities.geofencing.ApplyActivityBackCheckJSStuff;
import com.cylara.mobiaudit.quotas.QuotasJSStuff;
import com.cylara.mobiaudit.video.VideoPlayerActivity;

import app.database.DatasetTable;
import app.database.RawDatasetDatabase;
import dialogs.ProgressDialogFragment;
import app.storage.UrlEncoder;
import errors.ExceptionFormatter;
import app.i18n.LocalizationManager;
import identifiers.IdNormalizer;
import jsbridge.JsCallFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Started with EXTRAKEY_INSTANCE_ID and EXTRAKEY_PROFILE_ID. Special pages also pass
 * EXTRA_KET_SPECIAL_PAGE, its type, and the client, location and family ids.
 */
public class ApplyActivity extends FragmentActivity
{
	/**
	 * Used only on the server-page path: created before the alias fetch and dismissed when it
	 * returns.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Set only on the ECS summary path. getEcsSummaryReportDetails looks this survey up and
	 * accepts only its own client, location and family ids.
	 */
	private String firstInstanceId;
	/**
	 * Set only on the ECS summary path, from the intent extras. The dataset bridge's inbox lookups
	 * and the database in getDataSource are keyed by it. The local variable of the same name in
	 * onCreate does not assign this field.
	 */
	private String profileId;
	/**
	 * Created on first use by getQueryService, wrapping the database from getDataSource.
	 */
	private DatasetTable queryService;
	private RawDatasetDatabase dataSource;

	WebView webView;
	private Profile profile;
	private QuotasJSStuff quotasBridge;
	/**
	 * Set true in onCreate and after a REQUEST_LOCK result of 12, and cleared in onResume.
	 */
	private boolean awaitingResult;
	private boolean skipPauseHandling;

	/**
	 * Read from the EXTRA_KET_SPECIAL_PAGE_TYPE extra, with BACK_CHECK used when that extra is
	 * absent.
	 */
	public enum SpecialPageType
	{
		BACK_CHECK,
		QUOTA_REPORT_1,
		QUOTA_REPORT_2,
		SELF_ASSIGN,
		ECS_SUMMARY_REPORT
	}

	@Override
	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	public void onCreate(Bundle savedInstanceState)
	{
		Bundle extras = getIntent().getExtras();

		// Only decides, on the alias path, whether a special page or the opportunity application
		// URL is built. The type itself is read separately.
		boolean isSpecialPage = extras.containsKey("EXTRA_KET_SPECIAL_PAGE");

		awaitingResult = true;

		MobiAuditBaseApplication.getInstance().applyCurrentLocale();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.survey_layout);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setInitialScale(100);
		webView.setVerticalScrollBarEnabled(false);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Pages load without the cache. Only SELF_ASSIGN switches back to LOAD_DEFAULT below.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webSettings.setBuiltInZoomControls(true);

		// Remote debugging of WebView contents is turned on only in test builds, and only on API
		// 19 or newer, where the call exists.
		if (MobiAuditBaseApplication.isTestBuild())
		{
			if (Build.VERSION.SDK_INT >= 19)
			{
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		// Show JavaScript alerts and confirms as native dialogs
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ApplyActivity.this);

				dialogBuilder.setMessage(Html.fromHtml(message)).setCancelable(false).setNegativeButton(getLocalizedString("R.string.button_ok"), null)
						.setTitle(getLocalizedString("R.string.title_alert"));

				AlertDialog alert = dialogBuilder.create();

				alert.show();

				// The dialog cannot be cancelled, so it closes through its button; the listener
				// then confirms the result and the page resumes.
				alert.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						result.confirm();
					}
				});
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
			{
				new AlertDialog.Builder(ApplyActivity.this).setTitle(getLocalizedString("R.string.title_confirm")).setMessage(message)
						.setPositiveButton(getLocalizedString("R.string.button_ok"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						result.confirm();
					}
				}).setNegativeButton(getLocalizedString("R.string.button_cancel"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						result.cancel();
					}
				}).setCancelable(false).create().show();
				return true;
			};
		});

		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				// Example: video/mp4 or audio/mpeg opens the player, while application/pdf or a
				// null mime type goes to the download manager.
				if (mimeType != null && (mimeType.startsWith("audio") || mimeType.startsWith("video")))
				{
					openVideoPlayer(url, userAgent, contentDisposition, mimeType, contentLength);
				}
				else
				{
					startDownload(url, userAgent, contentDisposition, mimeType, contentLength);
				}
			}
		});

		webView.setFocusable(true);

		Intent intent = getIntent();

		String instanceID = intent.getStringExtra("EXTRAKEY_INSTANCE_ID");
		String profileId = intent.getStringExtra("EXTRAKEY_PROFILE_ID");

		// The profile's URL is used on the server path, and the profile is what the alias is
		// fetched for.
		this.profile = ProfileStore.getInstance().getProfile(profileId);

		ApplyActivityJSStuff jsStuff = new ApplyActivityJSStuff(this);

		// The page reaches close, success and fail as window.MobiAuditApply, and the back-check
		// helpers as window.BackCheck.
		webView.addJavascriptInterface(jsStuff, "MobiAuditApply");

		ApplyActivityBackCheckJSStuff bcJsStuff = new ApplyActivityBackCheckJSStuff(this);

		webView.addJavascriptInterface(bcJsStuff, "BackCheck");

		// valueOf throws if the extra names no constant of the enum.
		SpecialPageType type = SpecialPageType.valueOf(getIntent().getExtras().getString("EXTRA_KET_SPECIAL_PAGE_TYPE", SpecialPageType.BACK_CHECK.name()));

		String pageUrl;

		// Local quota pages are used only when the inbox reports quota support. Without it, both
		// quota types fall to the server path below, where the quota page is requested with the
		// identity alias.
		if (((type == SpecialPageType.QUOTA_REPORT_1) || (type == SpecialPageType.QUOTA_REPORT_2)) && InboxManager.getInstance().getInbox(profileId).isQuotasSupport())
		{
			String clientId = extras.getString("EXTRA_KET_CLIENT_ID");
			String locationId = extras.getString("EXTRA_KET_LOCATION_ID");
			String familyId = extras.getString("EXTRA_KET_FAMILY_ID");

			if (type == SpecialPageType.QUOTA_REPORT_1)
			{
				// Each id is URL-encoded before it goes into the query string. QUOTA_REPORT_2
				// differs only by its extra fid parameter.
				pageUrl = String.format(Locale.US, "file:///android_asset/wwwQuotaReport/QuotaReport.html?clientid=%s&objType=L&objID=%s", UrlEncoder.encode(clientId),
						UrlEncoder.encode(locationId));
			}
			else if (type == SpecialPageType.QUOTA_REPORT_2)
			{
				pageUrl = String.format(Locale.US, "file:///android_asset/wwwQuotaReport/QuotaReport.html?clientid=%s&objType=L&objID=%s&fid=%s", UrlEncoder.encode(clientId), UrlEncoder.encode(locationId), UrlEncoder.encode(familyId));
			}
			else
			{
				pageUrl = null;
			}

			registerQuotasBridge();
		}
		else if (type == SpecialPageType.ECS_SUMMARY_REPORT)
		{
			// Registered as MobiAudit before the page loads. The profile and first-instance ids it
			// reads are stored just below, also before the load at the end of onCreate.
			registerJsBridge();

			String clientId = extras.getString("EXTRA_KET_CLIENT_ID");
			String locationId = extras.getString("EXTRA_KET_LOCATION_ID");
			String familyId = extras.getString("EXTRA_KET_FAMILY_ID");

			this.profileId = extras.getString("EXTRAKEY_PROFILE_ID");
			this.firstInstanceId = extras.getString("EXTRA_KET_FIRST_INSTANCE");

			pageUrl = String.format(Locale.US, "file:///android_asset/wwwEcsSummayReport/index.html?clientid=%s&objType=L&objID=%s&fid=%s", UrlEncoder.encode(clientId),
					UrlEncoder.encode(locationId), UrlEncoder.encode(familyId));

		}
		else
		{
			if (type == SpecialPageType.SELF_ASSIGN)
			{
				// Self-assign pages may use the cache, unlike the other pages.
				webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			}

			loadingDialog = ProgressDialogFragment.createProgressDialog(this, getLocalizedString("R.string.message_loading"));
			loadingDialog.setCancelable(false);

			new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... params)
				{
					OpportunityManager manager = OpportunityManager.getInstance();
					// The profile's cached alias is reset before each fetch. A null return ends
					// the activity in onPostExecute.
					profile.setCachedIdentityAlias(null);
					return manager.fetchIdentityAlias(profile);
				}

				@Override
				protected void onPostExecute(String result)
				{
					// A failure to dismiss the dialog is ignored, so the result is still handled.
					try
					{
						loadingDialog.dismiss();
						loadingDialog.hide();
					}
					catch (Exception ex)
					{
					}

					// A null alias counts as a connection failure: a toast is shown and the
					// activity finishes without setting a result.
					if (result == null)
					{
						Toast.makeText(ApplyActivity.this,
								getLocalizedString("R.string.sync_unable_to_connect_to_server") + " \n" + getLocalizedString("R.string.sync_try_again"), Toast.LENGTH_SHORT)
								.show();
						finish();
						return;
					}

					String pageUrl = null;

					// ECS_SUMMARY_REPORT never reaches this point. The quota types reach it only
					// when quotas are not supported.
					if (isSpecialPage)
					{
						Bundle extras = getIntent().getExtras();

						SpecialPageType type = SpecialPageType.valueOf(getIntent().getExtras().getString("EXTRA_KET_SPECIAL_PAGE_TYPE", SpecialPageType.BACK_CHECK.name()));

						String clientId = extras.getString("EXTRA_KET_CLIENT_ID");
						String locationId = extras.getString("EXTRA_KET_LOCATION_ID");
						String familyId = extras.getString("EXTRA_KET_FAMILY_ID");

						switch (type)
						{
							case QUOTA_REPORT_1:
							{
								// Location ids are normalized and then encoded. The alias is
								// appended as it was returned, without encoding.
								pageUrl = String.format(Locale.US, "%s/document.asp?alias=quota.structure.edit&clientid=%s&objType=L&objID=%s&IdentityAlias=%s",
										profile.getUrl(), UrlEncoder.encode(clientId), UrlEncoder.encode(IdNormalizer.normalize(locationId)), result);
								break;
							}

							case QUOTA_REPORT_2:
							{
								pageUrl = String.format(Locale.US,
										"%s/document.asp?alias=quota.structure.edit&clientid=%s&objType=L&objID=%s&fid=%s&IdentityAlias=%s", profile.getUrl(),
										UrlEncoder.encode(clientId), UrlEncoder.encode(IdNormalizer.normalize(locationId)), UrlEncoder.encode(familyId), result);
								break;
							}

							case BACK_CHECK:
							{
								pageUrl = String.format(Locale.US, "%s/document.asp?id=12380&MystClientID=%s&MystLocationStoreID=%s&IdentityAlias=%s", profile.getUrl(),
										UrlEncoder.encode(clientId), UrlEncoder.encode(IdNormalizer.normalize(locationId)), result);
								break;
							}

							case SELF_ASSIGN:
							{
								pageUrl = String.format(Locale.US,
										"%s/document.asp?alias=ifield.clt.self.assign&clientId=%s&storeId=%s&identityAlias=%s", profile.getUrl(),
										UrlEncoder.encode(clientId), UrlEncoder.encode(IdNormalizer.normalize(locationId)), result);
								break;
							}

							// Any other type leaves pageUrl null.
							default:
							{
								break;
							}
						}
					}
					else
					{
						// Without the special-page extra, the proxy's applyforopp command is
						// called with the intent's instance id and the alias.
						pageUrl = String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=applyforopp&InstanceID=%s&IdentityAlias=%s", profile.getUrl(), instanceID,
								result);
					}

					webView.loadUrl(pageUrl);
					super.onPostExecute(result);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			// On this path the page is loaded from onPostExecute, so the direct load below serves
			// only the two local report paths.
			return;
		}

		webView.loadUrl(pageUrl);
	}

	/**
	 * Keys are literal names such as "R.string.button_ok". LocalizationManager resolves them,
	 * using its fallback when a key is unknown.
	 */
	private String getLocalizedString(String key)
	{
		return LocalizationManager.getInstance().getStringOrFallback(key);
	}

	/**
	 * Kept in a field as well as registered as JSNativeQuotas. The bridge gets the profile and the
	 * WebView so it can act on the page.
	 */
	private void registerQuotasBridge()
	{
		quotasBridge = new QuotasJSStuff(this, profile, webView);
		webView.addJavascriptInterface(quotasBridge, "JSNativeQuotas");
	}

	@SuppressLint("JavascriptInterface")
	private void registerJsBridge()
	{
		webView.addJavascriptInterface(new Object()
		{
			@JavascriptInterface
			public void rawDatasetSelect(final int callbackId, final String clientId, final String filterField, final String filterValueLocid)
			{
				new AsyncTask<Void, Void, Void>()
				{

					// Written in doInBackground and read in onPostExecute. AsyncTask makes the
					// background writes visible to onPostExecute.
					public Exception failure;
					public String json;

					@Override
					protected Void doInBackground(Void... arg0)
					{
						try
						{
							Resource resource = findResource(clientId);
							ArrayList<HashMap<String, Object>> result = getQueryService().queryRows(resource, filterField, filterValueLocid);
							json = new Gson().toJson(result);
						}
						catch (Exception ex)
						{
							failure = ex;
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result)
					{
						if (failure != null)
						{
							runJsCallback(callbackId, false, ExceptionFormatter.format(failure));
						}
						else
						{
							runJsCallback(callbackId, true, json);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			@JavascriptInterface
			public String getEcsSummaryReportDetails(String clientId, String locationId, String familyId)
			{
				Survey firstInstance = InboxManager.getInstance().getInbox(profileId).getSurveyById(firstInstanceId);

				// Only the details of the first instance itself may be requested
				if (!clientId.equals(firstInstance.getClientID()) || !locationId.equals(firstInstance.getLocid()) || !familyId.equals(firstInstance.getFamilyID()))
				{
					throw new RuntimeException("Jump more hoops, pls.");
				}

				JsonObject builder = new JsonObject();

				builder.addProperty("clientName", firstInstance.getClientNameUnescaped());
				builder.addProperty("locationName", firstInstance.getLocationName());
				builder.addProperty("storeId", firstInstance.getLocid());
				builder.addProperty("address", firstInstance.getEscapedLocation());
				builder.addProperty("familyName", firstInstance.getFamilyNameUnescaped());

				return builder.toString();
			}

			@JavascriptInterface
			public String findAdressDBDataset(String clientId)
			{
				for (Resource current : InboxManager.getInstance().getInbox(profileId).getResources())
				{
					if (clientId.equals(current.getClientID()))
					{
						if ("Address DB".equals(current.getDataSetName()))
						{
							return current.getGuid();
						}
					}
				}

				return null;
			}
		}, "MobiAudit");

	}

	/**
	 * Throws instead of returning null, so rawDatasetSelect reports a missing guid through its
	 * failure callback.
	 */
	private Resource findResource(String guid) throws Exception
	{
		Resource ret = InboxManager.getInstance().getInbox(profileId).getResource(guid);

		if (ret == null)
		{
			throw new Exception("No such resource.");
		}

		return ret;
	}

	/**
	 * JsCallFormatter builds the script from the id and the params, and evaluateJs runs it in the
	 * page.
	 */
	public void runJsCallback(int callbackId, Object... params)
	{
		String body = JsCallFormatter.format(callbackId, params);
		evaluateJs(body);
	}

	/**
	 * Synchronized because query tasks on the thread pool can call it at the same time. This keeps
	 * one database per activity, created with the field profileId.
	 */
	public synchronized RawDatasetDatabase getDataSource()
	{
		if (dataSource == null)
		{
			dataSource = new RawDatasetDatabase(MobiAuditBaseApplication.getAppContext(), profileId);
		}

		return dataSource;
	}

	/**
	 * Builds the table on the shared database on the first call. Later calls return the same
	 * instance.
	 */
	public synchronized DatasetTable getQueryService()
	{
		if (queryService == null)
		{
			queryService = new DatasetTable(getDataSource());
		}

		return queryService;
	}

	@SuppressLint("NewApi")
	public void evaluateJs(final String javascript)
	{
		// Does nothing for a null script or before the WebView exists.
		if (javascript == null || webView == null)
		{
			return;
		}

		// evaluateJavascript exists from API 19. Older versions run the script as a javascript:
		// URL instead.
		if (Build.VERSION.SDK_INT >= 19)
		{
			webView.evaluateJavascript(javascript, null);
		}
		else
		{
			webView.loadUrl("javascript:" + javascript);
		}
	}

	/**
	 * Saves the file into the public Downloads directory. The media scanner is allowed to index
	 * it, and a notification stays after completion.
	 */
	private void startDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

		String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

		// If no name is guessed, the URL's tail from its last slash or backslash is used,
		// separator included. For …/docs/report.pdf that gives /report.pdf.
		if (filename == null)
		{
			filename = url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\')));
		}

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		request.setMimeType(mimetype);

		request.allowScanningByMediaScanner();

		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}

	/**
	 * Plays the URL from the start in full screen, with a media controller that stays visible, and
	 * tells the player to close itself at the end. It is started for a result with request code
	 * 10101.
	 */
	private void openVideoPlayer(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
		Intent playVideo = new Intent(ApplyActivity.this, VideoPlayerActivity.class);

		playVideo.putExtra("filePath", url);
		playVideo.putExtra("startTime", 0);
		playVideo.putExtra("showMediaController", true);
		playVideo.putExtra("mediaControllerAutoHide", false);
		playVideo.putExtra("shouldHaveFF", true);
		playVideo.putExtra("canBeStopped", true);
		playVideo.putExtra("showInFullScreen", true);
		playVideo.putExtra("showInImmersiveMode", false);
		playVideo.putExtra("showLoading", true);
		playVideo.putExtra("callback", (String) null);
		playVideo.putExtra("whatToDoInTheEnd", "closeActivity");

		ApplyActivity.this.startActivityForResult(playVideo, 10101);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For REQUEST_LOCK, result 12 marks the activity as awaiting a result again, and result
		// 14 is passed on to this activity's caller.
		if (requestCode == MobiAudit.REQUEST_LOCK)
		{
			if (resultCode == 12)
			{
				awaitingResult = true;
			}
			else if (resultCode == 14)
			{
				finishWithSpecialResult();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Exits with the special result code.
	private void finishWithSpecialResult()
	{
		// The caller gets result 14 with no intent. It is reached when a REQUEST_LOCK result of 14
		// comes back.
		setResult(14);
		finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// skipPauseHandling suppresses markPauseTime for one pause only, and is cleared here.
		if (!skipPauseHandling)
		{
			MobiAuditBaseApplication.markPauseTime();
		}
		else
		{
			skipPauseHandling = false;
		}
	}

	@Override
	protected void onResume()
	{
		// Cleared on every resume, including the first one right after onCreate set it.
		awaitingResult = false;
		super.onResume();
	}

	/**
	 * Reports failure with RESULT_OK and EXTRAKEY_SUCCESS set to false, so the caller must read
	 * the extra to tell it from success. The page triggers it through ApplyActivityJSStuff.fail.
	 */
	public void finishWithFailure()
	{
		Intent intent = new Intent("RESULT_ACTION");

		intent.putExtra("EXTRAKEY_SUCCESS", false);

		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
