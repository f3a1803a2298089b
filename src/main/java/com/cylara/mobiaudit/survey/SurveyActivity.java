/*
 * Hosts a survey inside a WebView and acts as the native side of its JavaScript bridges, turning
 * Android events into calls back into page scripts. Page scripts register callback snippets or
 * format strings (date, time, barcode, text box, back, volume, orientation), and native results
 * are formatted into them and run through evaluateScript. Lifecycle methods keep shared state in
 * step: the static surveyActive flag and surveyKey, the survey's active and total timers, a
 * heartbeat service that runs only while paused, a wake lock held while resumed, and the location
 * broker. A persisted survey record marks an open survey, so a later launch can detect one that
 * was never closed. finish tears the WebView and bridges down exactly once; after that,
 * evaluateScript does nothing.
 */
package com.cylara.mobiaudit.survey;

import com.google.android.gms.location.LocationListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.MobiAuditSettings;
import com.cylara.mobiaudit.barcodeScanner.SimpleScannerActivity;
import com.cylara.mobiaudit.barcodeScanner.ZxingScannerActivity;
import com.cylara.mobiaudit.biometricPromptLockScreen.BiometricPromptLockScreen;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.dao.view.GetAccurateLocationFixDialog;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.SessionLog;
import com.cylara.mobiaudit.model.ShopperPreferences;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.quotas.QuotasJSStuff;

import app.database.DatasetTable;
import app.database.RawDatasetDatabase;
import dialogs.DatePickerDialogFragment;
import dialogs.MessageDialog;
import dialogs.ProgressDialogFragment;
import dialogs.TimePickerDialogFragment;
import app.i18n.LocalizationManager;
import webbridge.NetworkBridge;
import permissions.CameraPermissionHelper;
import permissions.PermissionDeniedCallback;
import permissions.PermissionGrantListener;
import protocol.MobiAuditProtocolUtils;
import surveyrecords.SurveyRecordStore;
import app.sync.SyncManager;
import errors.ExceptionFormatter;
import webbridge.WebViewBridgeHolder;

import java.util.ArrayDeque;
import java.util.Locale;

import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity for a running survey, and the listener for its pickers, dialogs, location,
 * sensor and file-chooser clicks. Many fields hold JavaScript callbacks set by the page;
 * onSaveInstanceState and onRestoreInstanceState carry them across recreation under matching
 * "survey.*" keys.
 */
@SuppressLint({ "SetJavaScriptEnabled" }) 

public class SurveyActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnCancelListener, LocationListener, View.OnClickListener, SensorEventListener, GetAccurateLocationFixDialog.LocationFixDialogClosedListenner{

	// Created at the end of onCreate and not used elsewhere in this class.
	private BiometricPromptLockScreen biometricLock;
	// Static, so it is shared across instances: set true in onCreate and cleared by
	// finishWithResult or when the survey cannot be found. handleSurveyIntent reads it to decide
	// whether an incoming link may be forwarded.
	public static boolean surveyActive;
	// profileId and surveyId concatenated with no separator, e.g. "p1" + "s9" gives "p1s9".
	public static String surveyKey = "";
	public Survey survey;
	public String swipeLeftCallback,swipeRightCallback;
	// Starts as an empty string rather than null, because onKeyDown compares it with equals.
	public String volumeKeyCallback = "";
	// Each holds a format string from the page, filled by String.format and cleared after one use
	// so that a single dialog answers only once.
	private String datePickerCallback,timePickerCallback;
	String backButtonPressedCallback, orientationChangeCallback;
	 // Script whose quoted '%s' placeholder is swapped for a bridge call when the comment screen
	 // returns.
	 protected String textBoxCallback ;
	// Holds the text returned by the comment screen; it is written before the rewritten
	// textBoxCallback runs.
	public String resultValue;
	private String alertTitle;
	public String scanBarCodeCallback;
	private String scanBarCodeMode = "";
	private String alertButtonText;
	// Set true whenever a handled activity result arrives, and reset to false at the end of
	// onResume.
	private boolean resultReceived;
	public boolean destroyed;
	// Screen-dim lock, taken in onResume and released in onPause, so the screen stays on only
	// while the survey is in front.
	private PowerManager.WakeLock wakeLock;
	private boolean skipNextPauseHook;
	private MobiAuditJSStuff jsStuff;
	private SensorManager sensorManager;
	private Sensor rotationSensor;
    private boolean stopped;
	private String surveyParam;
	private boolean practiceMode;
	// Starts true, is cleared in onResume and set again in onPause; locationFixDialogClosed reads
	// it before restarting the active timer.
	private boolean paused = true;
	private QuotasJSStuff quotasBridge;
    public CameraPermissionHelper audioPermissions;
	public CameraPermissionHelper cameraPermissions;
	private InvalidFilenameChecker filenameChecker;
	// Reusable 3x3 buffer filled by getRotationMatrixFromVector on each sensor sample, so no array
	// is allocated per event.
	private float[] rotationMatrix = new float[9];
    private MobiAuditJSStuff.AxisAngle lastAxisAngle;
	// Time in milliseconds of the last accepted sensor sample, used to throttle onSensorChanged.
	private long lastSensorTime = 0;
	// Callback id for a pending location-fix request, or null when none is pending; it is saved
	// only when non-null.
	private Integer locationFixCallbackId = null;
	private boolean allowPickingImage = true;
	private RawDatasetDatabase dataStore;
	private DatasetTable dataSession;

	// Shown by showFileChooser when the settings permit no audio, image or video.
	private void showNoAttachmentTypesDialog(){
		MessageDialog dialog = MessageDialog.create();
		dialog.setTitle(translate("R.string.title_error"));
		dialog.setMessage(translate("ma_unavailable_attachment_types"));
		dialog.setOkButton(translate("ma_button_ok"));
		dialog.show(getSupportFragmentManager(), "showNoAttachmentType");
	}

	// Tells the user that a survey record was left open, naming its id in place of %surveyId% in
	// the translated message.
	private void showSurveyKilledDialog(String surveyId){
		MessageDialog dialog = MessageDialog.create();
		dialog.setTitle(translate("R.string.title_error"));
		dialog.setMessage(translate("message_survey_not_closed_detected").replace("%surveyId%", surveyId));
		dialog.setOkButton(translate("button_resume_survey"));
		dialog.show(getSupportFragmentManager(), "showSurveyKilledErrorMessage");
	}

	private void stopHeartBeatService(){
		Intent intent = new Intent(this, HeartBeatService.class);
		stopService(intent);
	}
	
	// Passes the larger screen dimension from getDisplayMaxSize as the image size, along with the
	// callbacks and qid that showFileChooser stored in fileChooser, so fileChooser must already be
	// set.
	private void startImageRecording(){
		int displayWidth = getDisplayMaxSize();
		this.surveyMediaCapture.setAllowPickingImage(this.allowPickingImage);
		this.surveyMediaCapture.startImageCapture(
				this.fileChooser.getSuccessCallback(),
				this.fileChooser.getFailCallback(),
				this.fileChooser.getQid(),
				displayWidth, 
				3000);
	}
	
	private void startVideoRecording(){
	    this.surveyMediaCapture.startVideoCapture(
				this.fileChooser.getSuccessCallback(),
				this.fileChooser.getFailCallback(),
				this.fileChooser.getQid());
	}

	// Ends the survey with result code 14: the heartbeat stops, the sync user is cleared and the
	// surveyActive flag is dropped before finish runs.
	private void finishWithResult(){
		stopHeartBeatService();
		SyncManager.getInstance().setCurrentUser(null);
		surveyActive = false;
		setResult(14);
		finish();
	}

	// Compares magnitudes, because both values pass through Math.abs before subtracting; the
	// difference must lie strictly inside (-precision, precision). For example, 0.30 and 0.34 with
	// 0.05 gives a difference of -0.04, so they count as equal, while 0.30 and 0.36 do not.
	private boolean approximatelyEqual(double d1, double d2, double precision){
		double a = Math.abs(d1);
		double b = Math.abs(d2);
		return ((a - b) < precision) && ((a-b) > -precision);
	}

	// Returns true when the intent carries data that this activity must not open itself. With no
	// survey active, a copy of the intent is forwarded to the main activity; otherwise only a
	// toast is shown. onCreate finishes right away when this returns true.
	private boolean handleSurveyIntent(Intent intent){
		if(intent == null){
			return false;
		}
		String action = intent.getAction();
		Uri data = intent.getData();
		if(data != null){
			String dataString = data.toString().toLowerCase();
			// Checks both the scheme and the action, so a non-VIEW https intent counts only
			// through the second test.
			boolean isHttpsView = Intent.ACTION_VIEW.equals(action) && data.getScheme() != null && data.getScheme().equals("https");
			boolean matchesPrefix = dataString.startsWith("");
			if(isHttpsView || matchesPrefix){
				if(surveyActive == false){
					Intent in = new Intent(intent);
					in.setClass(this, MobiAuditSettings.MAIN_ACTIVITY_CLASS);
					startActivity(in);
					return true;
				}else{
					Toast.makeText(this, translate("R.string.title_survey_completing_service_sub"), Toast.LENGTH_LONG).show();
					return true;
				}
			}
		}
		return false;
	}
	
	// Every user-facing string comes from LocalizationManager, which falls back when a key has no
	// entry.
	private String translate(String key){
		LocalizationManager manager = LocalizationManager.getInstance();
		return manager.getStringOrFallback(key);
	}

	// Stops the static recorder and logs any failure against the survey, so a failed stop never
	// escapes onPause.
	private void pauseMediaPlayback(){
		try {
			audioRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
			AuditLog.log(this.profileId, this.survey.getIdForLogs(), "A RECORD",
					"Error on stop (pause). " + ExceptionFormatter.format(e));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	
	}

	@Override
	protected void onActivityResult(int requestCode, int res, Intent result) {
		audioPermissions.onActivityResult(requestCode, res, result);
		cameraPermissions.onActivityResult(requestCode, res, result);
		// IntentIntegrator returns non-null only for its own request code, so results for other
		// codes pass through here.
		IntentResult bres = IntentIntegrator.parseActivityResult(requestCode, res, result);
		if(bres != null){
			this.resultReceived = true;
			String rCode = bres.getContents();
			
			// An empty or cancelled scan yields no contents, so the script runs only for a real
			// code, which is escaped before it goes into the format string.
			if(rCode != null && !rCode.equals("")){
				String scriptEval = String.format(Locale.US, scanBarCodeCallback, MobiAuditProtocolUtils.escapeJs(rCode));
				evaluateScript(scriptEval);
			}
					
		}
		if(MobiAuditBaseApplication.debugMode) {
			evaluateScript("surveyRecordPushAlertDismiss('')");
		}
		if ( requestCode == AudioAttachmentHandler.REQUEST_CODE_IMPORT_AUDIO) {
			this.resultReceived = true;
			// The handler keeps an activity reference, which may point to an earlier instance
			// after recreation, so it is rebound before it handles the result.
			if(this.audioAttachmentHandler.activity != this){
				this.audioAttachmentHandler.activity = this;
			}
			audioAttachmentHandler.onActivityResult(res, result);
		}

		if(requestCode == SurveyMediaCapture.REQUEST_CODE_IMAGE){
			this.resultReceived = true;
			if(this.surveyMediaCapture.activity != this){
				this.surveyMediaCapture.activity = this;
			}
			surveyMediaCapture.onImageResult(res, result);
		}

		if(requestCode == SurveyMediaCapture.REQUEST_CODE_VIDEO){
			this.resultReceived = true;
			if(this.surveyMediaCapture.activity != this){
				this.surveyMediaCapture.activity = this;
			}
			surveyMediaCapture.onVideoResult(res, result);
		}

		if(requestCode == 34448){
			this.resultReceived = true;
			// A child screen that ends with 14 passes the same code up through finishWithResult.
			if(res == 14){
				this.finishWithResult();
				return;
			}
			if(result != null && "RESULT_ACTION".equals(result.getAction()) && textBoxCallback != null){
				resultValue = result.getStringExtra("EXTRAKEY_VALUE");
				// Swaps the quoted placeholder for a call on the "MobiAudit" bridge, so the
				// returned text never goes into the script as a literal.
				textBoxCallback = textBoxCallback.replace("'%s'", "MobiAudit.getCommentReturnValue()");
				evaluateScript(textBoxCallback);
				textBoxCallback = null;
			}
		}if(requestCode == 8874){
			this.resultReceived = true;
			if(res == Activity.RESULT_OK){
				String rCode = result.getStringExtra("SCAN_RESULT");
			
				String scriptEval = String.format(Locale.US, this.scanBarCodeCallback, MobiAuditProtocolUtils.escapeJs(rCode));
				evaluateScript(scriptEval);
			}
		}
		if(requestCode == MobiAudit.REQUEST_LOCK){
			if(res == 12){
				this.resultReceived = true;
			}else if(res == 14){
				this.finishWithResult();
			}
		}

		// Calls the named page function with a JSON object. For RESULT_OK with result "x" and
		// position 42 the script is cb({"result":"x","currentPosition":42}). For RESULT_CANCELED,
		// error and extra are added only when the intent carries a value other than the -100000
		// default.
		if(requestCode == 10101){
			this.resultReceived = true;
			String callBack = result != null ? result.getStringExtra("callback") : null;
			String result1=result != null ? result.getStringExtra("result") : null;
			JSONObject params = new JSONObject();
			try {
				params.put("result",result1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A callback can only be non-empty when result was non-null, so the result reads below
			// do not see a null intent.
			if(callBack!=null && !callBack.isEmpty()) {
				if (res == Activity.RESULT_OK) {
					int currentPosition = result.getIntExtra("currentPosition", 0);
					try {
						params.put("currentPosition",currentPosition);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					evaluateScript(callBack + "(" + params.toString() + ")");
				}
				if (res == Activity.RESULT_CANCELED) {
					try {
						int error = result.getIntExtra("error", -100000);
						int extra = result.getIntExtra("extra", -100000);
						if (error != -100000) {
							params.put("error", error);
						}
						if (extra != -100000) {
							params.put("extra", extra);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					evaluateScript(callBack + "(" + params.toString() + ")");
				}
			}
		}
		super.onActivityResult(requestCode, res, result);
		
	}

	// Set only by showFileChooser; the click handlers and capture starters read its callbacks and
	// qid.
	FileChooserDialog fileChooser;
	SurveyMediaCapture surveyMediaCapture;
	AudioAttachmentHandler audioAttachmentHandler;
	// Static so that a recording outlives the activity instance; onPause stops it, onResume
	// restarts it, and onCreate clears it.
	public static AudioRecorder audioRecorder;
	
	@Override
	public void onBackPressed() {
		if (backButtonPressedCallback != null)
			evaluateScript(backButtonPressedCallback); 
		else
			super.onBackPressed();
	}

	@Override
	public void onCancel(DialogInterface dialog){
		if(MobiAuditBaseApplication.debugMode) {
			evaluateScript("surveyRecordPushAlertDismiss('')");
		}
		if(this.datePickerCallback != null){
			evaluateScript(String.format(Locale.US, this.datePickerCallback, Integer.valueOf(999999), Integer.valueOf(0),
					Integer.valueOf(0)));
			this.datePickerCallback = null;
		}else if(this.timePickerCallback != null){
			evaluateScript(String.format(Locale.US, timePickerCallback, Integer.valueOf(999999), Integer.valueOf(0)));
			this.timePickerCallback = null;
		}
	}

	@Override
	public void onClick(View v){
		switch (v.getId()){
		case R.id.videoLayout:
			this.fileChooser.dismiss();
			this.cameraPermissions.setOnGrantedListener(new PermissionGrantListener() {
				@Override
				public void onGranted() {
					startVideoRecording();
				}
			});
			this.cameraPermissions.setOnDeniedListener(new PermissionDeniedCallback() {
				@Override
				public void onDenied() {
					startVideoRecording();
				}
			});
			this.cameraPermissions.setOnNoCameraAppsListener(new PermissionDeniedCallback() {
				@Override
				public void onDenied() {
					cameraPermissions.showMessage(translate("ma_permissions_no_camera_apps"),
							translate("ma_button_dismiss"));
				}
			});
			if(ShopperPreferences.getInstance().isEuropean()){
				this.cameraPermissions.showMessage(this.translate("ma_permissions_no_camera_apps"),
						this.translate("ma_button_dismiss"));
			}else{
				this.cameraPermissions.checkAndRequest();
			}
			break;
		case R.id.audioLayout:
			this.fileChooser.dismiss();
			this.audioAttachmentHandler.launchAudioCapture(
					this.fileChooser.getSuccessCallback(),
					this.fileChooser.getFailCallback(),
					this.fileChooser.getQid());
			break;
		case R.id.imageLayout:
			this.fileChooser.dismiss();
			this.cameraPermissions.setOnGrantedListener(new PermissionGrantListener() {
				@Override
				public void onGranted() {
					startImageRecording();
				}
			});
			this.cameraPermissions.setOnDeniedListener(new PermissionDeniedCallback() {
				@Override
				public void onDenied() {
					startImageRecording();
				}
			});
			this.cameraPermissions.setOnNoCameraAppsListener(new PermissionDeniedCallback() {
				@Override
				public void onDenied() {
					cameraPermissions.showMessage(translate("ma_permissions_no_camera_apps"),
							translate("ma_button_dismiss"));
				}
			});
			if(ShopperPreferences.getInstance().isEuropean()){
				this.cameraPermissions.showMessage(this.translate("ma_permissions_no_camera_apps"),
						this.translate("ma_button_dismiss"));
			}else{
				this.cameraPermissions.checkAndRequest();
			}
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MobiAuditBaseApplication.getInstance().applyCurrentLocale();
		evaluateScript("javascript:"+orientationChangeCallback);
		super.onConfigurationChanged(newConfig);
	}

	// Static reference to the running activity; finish sets it to null.
	public static SurveyActivity currentInstance;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so that the activity is created with the chosen locale.
		MobiAuditBaseApplication.getInstance().applyCurrentLocale();
		super.onCreate(savedInstanceState);

		if(this.handleSurveyIntent(this.getIntent())){
			this.finish();
			return;
		}

		audioRecorder = null;
		this.setAlertTitle(translate("R.string.title_alert"));
		this.setAlertButtonText(translate("R.string.button_ok"));
		Intent surveyIntent = this.getIntent();
		// A relaunch from the heartbeat only closes this instance. Setting backFromHeartbeat first
		// stops onDestroy from running the emergency script and stops onPause from starting the
		// heartbeat again.
		if(surveyIntent != null && surveyIntent.getBooleanExtra("EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT", false)){
			this.backFromHeartbeat = true;
			this.finish();
			return;
		}
		this.filenameChecker = new InvalidFilenameChecker(this);
		this.surveyMediaCapture = new SurveyMediaCapture(this, this.filenameChecker);
		this.audioAttachmentHandler = new AudioAttachmentHandler(this, this.filenameChecker);
		this.setContentView(R.layout.survey_layout);
		Bundle extras = this.getIntent().getExtras();
		this.surveyId = extras.getString("EXTRAKEY_SURVEY_ID");
		this.profileId = extras.getString("EXTRAKEY_PROFILE_ID");
		this.protoId = extras.getString("EXTRAKEY_PROTO_ID");
		this.practiceMode = extras.getBoolean("EXTRAKEY_PRACTICE", false);
		this.surveyParam = extras.getString("EXTRAKEY_PRARAM");

		SurveyRecordStore recordStore = new SurveyRecordStore(this);
		// remembered so the result flag below reflects the state before this survey was recorded
		boolean notClosedDetected;
		// A record still present at launch means an earlier survey was never closed: it is logged,
		// reported in a dialog, and cleared before this survey saves its own record.
		if(recordStore.hasUnclosedRecord()){
			String surveyId = recordStore.getSurveyId();
			String profileId = recordStore.getProfileId();
			AuditLog.log(profileId, surveyId, "S N CLOSE", "Detected survey not properly closed: " + surveyId);
			this.showSurveyKilledDialog(surveyId);
			recordStore.clear();
			notClosedDetected = true;
		}else{
			notClosedDetected = false;
		}
		SurveyActivity.surveyActive = true;
		SurveyActivity.surveyKey = this.profileId + this.surveyId;
		this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		this.rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		this.webView = (WebView)this.findViewById(R.id.webView1);
		this.webView.setInitialScale(100);
        this.webView.setVerticalScrollBarEnabled(false);
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// The cache is turned off and cleared, so survey assets are read fresh each time.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
		webSettings.setAllowUniversalAccessFromFileURLs(false);

		if (SDK_INT >= 17) {
			// Lets the page start media without a tap. The SDK check is redundant with the API
			// level this method assumes.
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}

		if(MobiAuditBaseApplication.isTestBuild()){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		this.webView.setWebChromeClient(new WebChromeClient(){
            @Override
			public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result){
                // JavaScript alerts become native dialogs that cannot be cancelled. Newlines
                // become <br/> because the text is rendered as HTML, and result.confirm runs on
                // dismiss so the blocked script resumes. Returning true tells the WebView that the
                // app handled the alert.
                if(message == null){
                    message = "";
                }
				AlertDialog.Builder builder = new AlertDialog.Builder(SurveyActivity.this, R.style.AlertDialogStyle);
				message = message.replace("\n", "<br/>");
				builder.setMessage(Html.fromHtml(message)).setCancelable(false).setNegativeButton(alertButtonText, null).setTitle(alertTitle);
				Dialog alertDialog = builder.create();
				alertDialog.show();
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						if(MobiAuditBaseApplication.debugMode) {
							evaluateScript("surveyRecordPushAlertDismissed();");
						}
						result.confirm();
					}
				});
				return true;
            }

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result){

				AlertDialog.Builder builder = new AlertDialog.Builder(SurveyActivity.this, R.style.AlertDialogStyle);
				builder
						.setTitle(translate("R.string.title_confirm"))
						.setMessage(message)
						.setPositiveButton(translate("R.string.button_ok"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setNegativeButton(translate("R.string.button_cancel"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						})
						.setCancelable(false)
						.create()
						.show();

				return true;
			}
		});

		this.showProgress(translate("R.string.message_loading"));

		InboxManager inboxManager = InboxManager.getInstance();
		// The inbox is loaded here if no earlier screen has loaded it, since the survey is looked
		// up by profile and id.
		if(!inboxManager.initialized){
			ProfileStore.getInstance().load();
			inboxManager.loadInboxes();
		}

		this.survey = inboxManager.getInbox(this.profileId).getSurveyById(this.surveyId);

		if(!this.practiceMode){
			recordStore.save(profileId, surveyId, survey, this.surveyParam);
		}
						
		if(this.survey == null){
			SurveyActivity.surveyActive = false;
			this.finish();
			return;
		}
		// Wide-viewport layout is used only for evaluation type 1016 on KitKat or newer.
		if(this.survey.getEvaluationTypeID() != null && this.survey.getEvaluationTypeID().intValue() == 1016 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
			webSettings.setUseWideViewPort(true);
	        webSettings.setLoadWithOverviewMode(true);
		}

		// Timers are cleared before totalTimeStart, so a reused Survey object starts counting
		// again from now.
		this.survey.activeTimeStart = null;
		this.survey.totalTimeStart = null;
		this.survey.totalTimeStart();
		MobiAuditApplication app = (MobiAuditApplication)this.getApplication();
		app.geoBroker.setWebView(this.webView);
		app.geoBroker.setActivity(this);
        this.jsStuff = new MobiAuditJSStuff(this);
		// Bridge names are the global object names the page scripts call; renaming one breaks
		// those scripts.
		this.webView.addJavascriptInterface(this.jsStuff, "MobiAudit");
		this.webView.addJavascriptInterface(this.survey, "MobiAuditSurvey");
		this.webView.addJavascriptInterface(app.geoBroker, "Geo");
		this.quotasBridge = new QuotasJSStuff(
				this,
				ProfileStore.getInstance().getProfile(this.profileId),
				this.webView);
		this.quotasBridge.setSurvey(this.survey);
		this.webView.addJavascriptInterface(this.quotasBridge, "JSNativeQuotas");
		WebViewBridgeHolder bridgeHolder = new WebViewBridgeHolder(this.webView);
		NetworkBridge bridge = new NetworkBridge(bridgeHolder, this.webView, null);
		bridge.setProfile(ProfileStore.getInstance().getProfile(this.profileId));
		this.webView.addJavascriptInterface(bridge, bridge.getName());
		this.webView.addJavascriptInterface(new Object(), "RMAndroidNativeApp");
		this.webView.setBackgroundColor(0);
		this.webView.setFocusable(true);
		layoutParams = new AbsoluteLayout.LayoutParams(400, 400, 0, 0);
		SessionLog.startSession();
		// Surveys of generation "3" load the OSM entry page; all others load index.html.
		if ("3".equals(this.survey.getGenerationVersion()))
			this.webView.loadUrl("file:///android_asset/www/OSM/OSMinit.html");
		else
			this.webView.loadUrl("file:///android_asset/www/index.html");
		// When no unclosed record was found, the survey starts as if a result had already arrived.
		if(!notClosedDetected){
			this.resultReceived = true;
		}
		this.audioPermissions = new CameraPermissionHelper(this, new String[]{
						Manifest.permission.RECORD_AUDIO
				});

		this.cameraPermissions = new CameraPermissionHelper(this, new String[]{ Manifest.permission.CAMERA});
		// Gives the camera helper its own permission and activity request codes; onActivityResult
		// and onRequestPermissionsResult pass every code to it.
		this.cameraPermissions.setPermissionRequestCode(14);
		this.cameraPermissions.setActivityRequestCode(125);
		this.biometricLock = new BiometricPromptLockScreen(this);
	}

	@Override
	public void onDateSet(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth){
		if(this.datePickerCallback != null){
			evaluateScript(String.format(Locale.US, this.datePickerCallback, Integer.valueOf(year), Integer.valueOf(monthOfYear),
					Integer.valueOf(dayOfMonth)));
			this.datePickerCallback = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		AuditLog.discardLog("APP LC", "App Lifecycle: Destroy Page: Survey");
		this.destroyed = true;
		if(!this.backFromHeartbeat){
			evaluateScript("onEmergencyDestroy();");
			AuditLog.discardLog("DESTROY", "Destroyed: In Survey");
		}
		this.stopHeartBeatService();
		super.onDestroy();
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        // Volume keys are consumed only when the page registered a callback; otherwise they keep
        // their normal system behaviour.
        if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)){
            if(!volumeKeyCallback.equals("")){
				this.webView.loadUrl("javascript:" + volumeKeyCallback);
				return true;
            } else {
            	return super.onKeyDown(keyCode, event);
            }
        } else {
			return super.onKeyDown(keyCode, event);
        }
    }

	@Override
	public void onLocationChanged(Location location) {
	    String locationString = location.getLatitude() + "\u001F" 
	                    + location.getLongitude() + "\u001F"
	                    + location.getAccuracy();
	    SessionLog.logEvent("l", locationString);

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	protected void onNewIntent(Intent intent){
		if(intent == null){
			return;
		}
		String action = intent.getAction();
		Uri data = intent.getData();
		if(data != null){
			String dataString = data.toString().toLowerCase();
			boolean isHttpsView = Intent.ACTION_VIEW.equals(action) && data.getScheme() != null && data.getScheme().equals("https");
			boolean matchesPrefix = dataString.startsWith("");
			if(isHttpsView || matchesPrefix){
				Toast.makeText(this, translate("R.string.title_survey_completing_service_sub"), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onPause() {
		AuditLog.discardLog("APP LC", "App Lifecycle: Pause Page: Survey");
		this.paused = true;
		if(audioRecorder != null && !this.skipPauseCleanup){
			this.pauseMediaPlayback();
		}
		if(this.backFromHeartbeat && audioRecorder != null){
			audioRecorder = null;
		}
		this.survey.activeTimeStop();
		if(!this.backFromHeartbeat){
			MobiAuditBaseApplication.currentSurveyActivity = this;
			Intent intent = new Intent(this, HeartBeatService.class);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
				startService(intent);
			}else{
				try{
					startForegroundService(intent);
				}catch(Exception e){
					e.toString();
				}
			}
			try{
				evaluateScript("if (onSurveyActivityPause) { onSurveyActivityPause(); }");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		super.onPause();
		if(MobiAuditBaseApplication.debugMode){
				this.sensorManager.unregisterListener(this);
		}
		if(this.wakeLock != null && this.wakeLock.isHeld() == true){
			this.wakeLock.release();
			this.wakeLock = null;
		}
		if(!this.skipNextPauseHook){
			MobiAuditBaseApplication.markPauseTime();
			return;
		}
		this.skipNextPauseHook = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		audioPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
		cameraPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    		swipeLeftCallback = savedInstanceState.getString("survey.onSwipeLeftCallback");
    		swipeRightCallback = savedInstanceState.getString("survey.onSwipeRightCallback");
    		volumeKeyCallback = savedInstanceState.getString("survey.onVolumeKeyCallback");
    		datePickerCallback = savedInstanceState.getString("survey.datePickerCallback");
    		timePickerCallback = savedInstanceState.getString("survey.timePickerCallback");
    		backButtonPressedCallback = savedInstanceState.getString("survey.backButtonPressedCallBack");
    		orientationChangeCallback = savedInstanceState.getString("survey.orientationChangeCallback");
    		textBoxCallback= savedInstanceState.getString("survey.textBoxCallback"); 
    		this.scanBarCodeCallback = savedInstanceState.getString("survey.scanBarCodeCallback");
    		this.scanBarCodeMode = savedInstanceState.getString("survey.scanBarCodeMode");


		// Read only when present, so a missing key leaves the id null, meaning no fix is pending.
		if(savedInstanceState.containsKey("survey.getLocationFixCallback")){
			this.locationFixCallbackId = savedInstanceState.getInt("survey.getLocationFixCallback");
		}

    		this.surveyMediaCapture.restoreState(savedInstanceState);
            super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onResume() {
		AuditLog.discardLog("APP LC", "App Lifecycle: Resume Page: Survey");
		this.audioPermissions.onResume();
		this.cameraPermissions.onResume();
		this.paused = false;
		this.survey.activeTimeStart();
		this.skipPauseCleanup = false;
	    if(MobiAuditBaseApplication.debugMode) {
			this.evaluateScript("surveyRecordPushAlertDismissed();");
		}
		MobiAuditBaseApplication.currentSurveyActivity = null;
		this.stopHeartBeatService();
		this.filenameChecker.clearError();
		super.onResume();
		if(MobiAuditBaseApplication.debugMode){
			this.sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
		}
		if (this.wakeLock == null) {
			PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WAKE LOCK!");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
		if(SurveyActivity.audioRecorder != null){
			try {
				audioRecorder.restart();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.resultReceived = false;
	}

	// Formats with Locale.US and four decimals, so a comma decimal locale cannot change the
	// separator, e.g. "0.1000/0.0000/0.9950/1.5708".
	public String formatAxisAngle(MobiAuditJSStuff.AxisAngle arg){
        return String.format(
                Locale.US,
                "%.4f/%.4f/%.4f/%.4f",
                arg.axisX,
                arg.axisY,
                arg.axisZ,
                arg.angle
        );
    }

	@Override

    @SuppressLint("NewApi")
	public void onSensorChanged(SensorEvent event){
		try {
			long now = System.currentTimeMillis();
			if (now - this.lastSensorTime < 100L) {
				return;
			}
			this.lastSensorTime = now;
			int type = event.sensor.getType();
			if (type == Sensor.TYPE_ROTATION_VECTOR) {
				SensorManager.getRotationMatrixFromVector(this.rotationMatrix, event.values);
				MobiAuditJSStuff.AxisAngle axis = this.jsStuff.toAxisAngle(this.rotationMatrix);
				if (lastAxisAngle != null) {
					if (approximatelyEqual(lastAxisAngle.axisX, axis.axisX, 0.05)
							&& approximatelyEqual(lastAxisAngle.axisY, axis.axisY, 0.05)
							&& approximatelyEqual(lastAxisAngle.axisZ, axis.axisZ, 0.05)
							&& approximatelyEqual(lastAxisAngle.angle,  axis.angle, 0.05)
							){
						return;
					}
				}
				lastAxisAngle = axis;
				SessionLog.logEvent("P", this.formatAxisAngle(axis));
			}
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		
		outState.putString("survey.onVolumeKeyCallback", volumeKeyCallback);	
		outState.putString("survey.onSwipeLeftCallback", swipeLeftCallback);
		outState.putString("survey.onSwipeRightCallback", swipeRightCallback);
		outState.putString("survey.datePickerCallback", datePickerCallback);
		outState.putString("survey.timePickerCallback", timePickerCallback);
		outState.putString("survey.backButtonPressedCallBack", backButtonPressedCallback);
		outState.putString("survey.orientationChangeCallback", orientationChangeCallback);
		outState.putString("survey.textBoxCallback", textBoxCallback);
		outState.putString("survey.scanBarCodeCallback", this.scanBarCodeCallback);
		outState.putString("survey.scanBarCodeMode", this.scanBarCodeMode);
		if(this.locationFixCallbackId != null){
			outState.putInt("survey.getLocationFixCallback", this.locationFixCallbackId);
		}
    		this.surveyMediaCapture.saveState(outState);

		super.onSaveInstanceState(outState);
	}

	public void setAllowPickingImage(boolean val){
		this.allowPickingImage = val;
	}

	public void setScanBarCodeMode(String mode){
		this.scanBarCodeMode = mode;
	}

	// signature is a format string with three integer slots for year, month and day. The dialog's
	// extra button sends 888888 with zeros, and falls back to a pending time callback when no date
	// callback is set.
	public void showDatePicker(String signature, int year, int month, int day){
		this.datePickerCallback = signature;
		DatePickerDialogFragment dialog = new DatePickerDialogFragment();
		dialog.setup(this, this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pickerCallback = datePickerCallback;
				int skipValue = 888888;
				if(pickerCallback != null){
					evaluateScript(String.format(Locale.US, datePickerCallback, Integer.valueOf(skipValue), Integer.valueOf(0),
							Integer.valueOf(0)));
					datePickerCallback = null;
				}else if(timePickerCallback != null){
					evaluateScript(String.format(Locale.US, timePickerCallback, Integer.valueOf(skipValue), Integer.valueOf(0)));
					timePickerCallback = null;
				}
			}
		}, year, month, day);
		dialog.show(getSupportFragmentManager(), "datePicker");
	}

	// Refuses to open when all three attachment types are disabled. A new chooser replaces any
	// earlier one, and its callbacks are what the capture paths use.
	public void showFileChooser(String successCallback, String failCallback, String qid, CaptureAttachmentSettings settings){
		if(!settings.isAllowAudio() && !settings.isAllowImage() && !settings.isAllowVideo()){
			this.showNoAttachmentTypesDialog();
			return;
		}
		this.fileChooser = new FileChooserDialog();
		this.fileChooser.configure(this, this, qid, successCallback, failCallback, settings);
		this.fileChooser.show(this.getSupportFragmentManager(), "FileChooser");
	}

	// Dialogs are stacked, and each dismissProgress closes the most recent one. Work is posted to
	// the UI thread so that bridge calls from other threads can show dialogs. Nothing is shown
	// once the activity is destroyed.
	public void showProgress(final String message){
		if(destroyed){
			return;
		}
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ProgressDialog dialog = ProgressDialogFragment.createProgressDialog(
						SurveyActivity.this,
						message);
				progressDialogs.push(dialog);
			}
		});
	}

	// Same pattern as showDatePicker with two integer slots for hour and minute; the extra button
	// sends 888888 and 0.
	public void showTimePicker(String signature,int hour,int minute){
		this.timePickerCallback = signature;
		TimePickerDialogFragment dialog = new TimePickerDialogFragment();
		dialog.setup(this, this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pickerCallback = timePickerCallback;
				int skipValue = 888888;
				if(pickerCallback != null){
					evaluateScript(String.format(Locale.US, timePickerCallback,Integer.valueOf(skipValue), Integer.valueOf(0)));
					timePickerCallback = null;
				}else if(datePickerCallback != null){
					evaluateScript(String.format(Locale.US, datePickerCallback, Integer.valueOf(skipValue), Integer.valueOf(0), Integer.valueOf(0)));
					datePickerCallback = null;
				}
			}
		}, hour, minute);
		dialog.show(getSupportFragmentManager(), "timePicker");
	}

	// Removing the record means the next launch will not report this survey as left open.
	public void clearSurveyRecord() {
		new SurveyRecordStore(this).clear();
	}

	@Override
	public void finish() {
		// once destroyed, further finish calls are ignored
		if(this.destroyed){
			return;
		}
		if(this.webView != null){
			try {
				SQLiteOpenHelper store = this.dataStore;
				if(store != null){
					store.close();
				}
			} catch (Exception e) {
			}
			MobiAuditApplication app = (MobiAuditApplication)getApplication();
			(app.geoBroker).setWebView(null);
			(app.geoBroker).setActivity(null);
			(app.geoBroker).setChangeListener(null);
			MobiAuditJSStuff stuff = this.jsStuff;
			if(stuff != null){
				stuff.manualDestroy();
			}
			currentInstance = null;
			this.surveyMediaCapture.setActivity(null);
			this.audioAttachmentHandler.setActivity(null);
			((ViewGroup) this.webView.getParent()).removeView(this.webView);
			this.webView.clearHistory();
			this.webView.clearCache(true);
			this.jsStuff = null;
			this.webView.loadUrl("about:blank");
			this.webView.removeAllViews();
			this.webView.clearView();
			this.webView.freeMemory();
			this.webView.destroy();
			this.webView = null;
			super.finish();
			AuditLog.discardLog("APP LC", "App Lifecycle: Stop Page: Survey - Finish");
		} else {
			super.finish();
		}
	}

	@Override
	protected void onStart() {
		MobiAuditApplication app = (MobiAuditApplication) this.getApplication();
		LocationRequest locRequest = LocationRequest.create();
		locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locRequest.setInterval(3000L);
		locRequest.setFastestInterval(1000L);
		locRequest.setSmallestDisplacement(3.0F);
		(app.geoBroker).setmLocationRequest(locRequest);
		(app.geoBroker).setChangeListener(this);
		(app.geoBroker).setInSurvey(true);
		(app.geoBroker).start();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		AuditLog.discardLog("APP LC", "App Lifecycle: Stop Page: Survey");
		MobiAuditApplication app = (MobiAuditApplication)getApplication();
		boolean geoFencingIsOn = "on".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default)));
		if (geoFencingIsOn) {
			Intent aIntent = new Intent(this, GeoFencingService.class);
			startService(aIntent);
		} else{
			(app.geoBroker).stop();
		}
		super.onStop();
		if(this.stopped) {
		this.stopped = false; 
		}
	}
	
	@Override
	public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute){
		if(this.timePickerCallback != null){
			evaluateScript(String.format(Locale.US, timePickerCallback, Integer.valueOf(hourOfDay), Integer.valueOf(minute)));
			timePickerCallback = null;
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

    @SuppressLint("NewApi")
	public void evaluateScript(String scriptEval){
        if(scriptEval != null && this.webView != null){
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
		        this.webView.evaluateJavascript(scriptEval, null);
		} else {
		        this.webView.loadUrl("javascript:" + scriptEval);
		}
	}
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public int getDisplayMaxSize(){
		Display display = getWindowManager().getDefaultDisplay();
		try{
			Point displayPoint = new Point();
			display.getSize(displayPoint);
			return Math.max(displayPoint.x, displayPoint.y);
		}catch(NoSuchMethodError e){
			return Math.max(display.getWidth(), display.getHeight());
		}
	}

	// Posts to the UI thread, which is required for WebView calls. Generation "3" pages use
	// playComplete when defined and the OSM renderer otherwise.
	public void onPlaybackComplete(MediaPlayer player) {
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if("3".equals(survey.getGenerationVersion())){
					webView.loadUrl("javascript:if(typeof playComplete === 'function'){ playComplete(); } else { RM.OSM.Renderers.onPlaybackFinished(); }");
				} else {
					webView.loadUrl("javascript:playComplete();");
				}
			}
		});
	}

	// Only sets result 4466 with the next survey's details; the caller must still finish this
	// activity for the result to be delivered.
	public void setResultOpenSurvey(String surveyId, String param, boolean background){
		Intent intent = new Intent();
		intent.putExtra("open_survey_id", surveyId);
		intent.putExtra("open_survey_profile_id", this.survey.getProfile().getId());
		intent.putExtra("open_survey_param", param);
		intent.putExtra("open_survey_run_sync", background);

		this.setResult(4466, intent);
	}

	private void startSimpleScanner() {
		Intent aIntent = new Intent(this, SimpleScannerActivity.class);
		this.startActivityForResult(aIntent, 8874);
	}
	
	private void startZxingScanner() {
		Intent aIntent = new Intent(this, ZxingScannerActivity.class);
		this.startActivityForResult(aIntent, 8874);
	}
	
	// The callback is stored before the scanner starts, because onActivityResult formats it. Mode
	// "1" picks the ZXing scanner; "0", null or any other value picks the simple one.
	public void startBarcodeScan(String callback) {
		this.scanBarCodeCallback = callback;
		if("0".equals(this.scanBarCodeMode))
			this.startSimpleScanner();
		else if("1".equals(this.scanBarCodeMode))
			this.startZxingScanner();
		else
			this.startSimpleScanner();
	}

	public void setAlertButtonText(String aString) {
		this.alertButtonText = aString;
	}


	public void setAlertTitle(String aString) {
		this.alertTitle = aString;
	}

	@Override
	public void locationFixDialogClosed(boolean success, Location fix){
		String fixStr = null;
		if(fix != null){
			fixStr = this.jsStuff.locationToJSON(fix);
		}
		int resultCode;
		if(success){
			resultCode = 2;
		}else{
			resultCode = 3;
		}
		this.jsStuff.executeOSMCallback(this.locationFixCallbackId, resultCode, fixStr);
		this.locationFixCallbackId = null;
		this.survey.totalTimeStart();
		if(!this.paused){
			this.survey.activeTimeStart();
		}
	}

	// Without GPS the page gets code 4 at once and no dialog opens. Otherwise both timers stop
	// while the fix dialog is up, and locationFixDialogClosed restarts them.
	public void requestLocationFix(int callbackId, int accuracyTreshold, int timeout){
		this.locationFixCallbackId = callbackId;
		PackageManager packageManager = getPackageManager();
		boolean hasGPS = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		if(hasGPS == false){
			AuditLog.log(this.profileId, this.survey.getIdForLogs(), "LOCFIX", "Tihs device does not have GPS.");
			jsStuff.executeOSMCallback(this.locationFixCallbackId, 4);
			this.locationFixCallbackId = null;
			return;
		}
		this.survey.activeTimeStop();
		this.survey.totalTimeStop();
		GetAccurateLocationFixDialog dialog = GetAccurateLocationFixDialog.newInstance(accuracyTreshold, timeout);
		dialog.show(getSupportFragmentManager(), "LocationFixDialog");
	}

	public void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(
				SurveyActivity.this.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.webView.getApplicationWindowToken(), 0);
	}

	// Opened lazily for the current profile with the application context; finish closes it.
	public RawDatasetDatabase getDataStore() {
		if (dataStore == null) {
			dataStore = new RawDatasetDatabase(MobiAuditBaseApplication.getAppContext(), profileId);
		}
		return dataStore;
	}

	// Built lazily on top of getDataStore, so the first call also opens the store.
	public DatasetTable getDataSession() {
		if(dataSession == null) {
			dataSession = new DatasetTable(getDataStore());
		}
		return dataSession;
	}

	public boolean isPracticeMode() {
		return practiceMode;
	}

	public String getSurveyParam() {
		return surveyParam;
	}

	String surveyId;
	String protoId;
	String profileId;

	// Set to null by finish; evaluateScript checks for that.
	WebView webView;
	public AbsoluteLayout.LayoutParams layoutParams;

	protected long startTime = 0; 
	
	// Cleared on each resume; while true, onPause leaves the recorder running.
	protected boolean skipPauseCleanup = false;
	
	// Marks an instance launched only to close after a heartbeat return; it skips the emergency
	// script and the heartbeat restart.
	boolean backFromHeartbeat = false;

	boolean openingNextSurvey;

	// Pops and dismisses the newest progress dialog on the UI thread. Extra calls with an empty
	// stack do nothing, and dismiss errors are only printed.
	public void dismissProgress() {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(!progressDialogs.isEmpty()){
					ProgressDialog dialog = progressDialogs.pop();
					try{
						dialog.dismiss();
						dialog.hide();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});
	}

	// Last-in, first-out stack of open progress dialogs; it is used only on the UI thread.
	ArrayDeque<ProgressDialog> progressDialogs = new ArrayDeque<ProgressDialog>();

}
