/*
 * Shows a web page for a profile inside the host activity and links that page to native features.
 * onCreateView reads the argument bundle, builds and configures the WebView, and attaches the
 * JavaScript bridges. It then either loads the content at once or first gets a session:
 * syncProfile or reload leads to fetchAndSyncProfile, which runs a background server call, then to
 * loadWithCookieStore, applyCookieAndReload and finally loadContent, and every failure ends in a
 * message on the nav bar. File uploads start at the chrome client's chooser callbacks, pass
 * through checkFilePermissions and launchFilePicker, and come back through onActivityResult, which
 * hands exactly one Uri to the stored callback. Date and time pickers keep a pending format string
 * that becomes script run in the page.
 */
package com.cylara.maj.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;
import jsbridge.JsEvaluator;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.MobiAuditSettings;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.ShopperPreferences;
import com.cylara.mobiaudit.survey.AudioAttachmentHandler;
import com.cylara.mobiaudit.survey.SurveyMediaCapture;

import app.i18n.LocalizationManager;
import app.sync.ServerApi;
import app.storage.FileUtils;
import hosts.HostUtils;
import dialogs.DatePickerDialogFragment;
import dialogs.HasErrorCode;
import dialogs.HasMessage;
import dialogs.TimePickerDialogFragment;
import permissions.CameraPermissionHelper;
import permissions.PermissionDeniedCallback;
import permissions.PermissionGrantListener;
import session.SessionEntry;
import session.SessionParser;
import downloads.ContentDispositionParser;
import intents.IntentHelper;
import orientation.OrientationListener;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * The fragment is itself the message and error-code source and the date, time and cancel listener,
 * so it can be passed straight to the picker dialog fragments as their target.
 */
public class WebFragment extends Fragment implements HasMessage, HasErrorCode, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, DialogInterface.OnCancelListener
{
    /**
     * Overlay shown by showLoadingMessage and hidden by hideLoading; it is assigned in
     * onCreateView after createWebView, so neither method can run before that point.
     */
    View loadingMask;

    TextView loadingMessage;
    /**
     * When true, reload, syncProfile, loadWithCookieStore and onCreateView each call showLoading
     * before they start work.
     */
    private boolean initialLoading = true; // show "Loading..." initially
    private boolean openOtherDomainLinksInBrowser = true; //when false, these will open within the WebView
    /**
     * Stack of URLs consumed by goBack; while it is empty, a back press is passed to the page's
     * own handler instead.
     */
    private ArrayDeque<String> history = new ArrayDeque<String>();
    private boolean openSameDomainLinksInBrowser = true; //when false, these will open within the WebView
    /**
     * Address that loadContent loads; saveCurrentUrl replaces it with the WebView's current
     * address so that a retry reopens the page the user was on.
     */
    private String url;
    private String title;
    private String fragment;
    /**
     * Set on every launchFilePicker call even when no camera intent is offered;
     * handleFileChooserResult delivers it only if a file exists at its path.
     */
    private Uri cameraImageUri;
    /**
     * Shared by both record-audio intents; deliverFileResult clears cameraImageUri but not this
     * field, which is replaced on the next launchFilePicker call.
     */
    private Uri recordAudioUri;
    private String htmlContent;
    /**
     * Read from ARG_FRAGMENT_ORDER with a default of 20 and returned as the error code by
     * getErrorCode.
     */
    private int order;

    private Profile profile;
    private String profileId;
    /**
     * Defaults to true; it chooses between the session path (syncProfile or loadWithSession) and a
     * plain loadContent.
     */
    private boolean sessionNeeded;
    /**
     * Assigned in onCreateOptionsMenu, so setCloseVisible only works after the menu has been
     * created.
     */
    private MenuItem closeMenuItem;

    // Callbacks that receive the file chosen for an upload
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Holds the single-Uri callback from the legacy openFileChooser overloads; a non-null value
     * here or in filePathCallback marks an upload as pending, and onActivityResult checks for
     * that.
     */
    private ValueCallback<Uri> uploadCallback;
    private ProgressBar progressBar;
    private MAJWebJSStuff jsInterface;
    private MobiAudit mobiAuditActivity;
    private View rootView;
    private WebView webView;


    /**
     * When true, onCreateView does not expose jsInterface to the page under the name
     * MobiAuditJobs.
     */
    private boolean disableMobiAuditJobs;
    private boolean wideViewport;
    private boolean zoomControls = false;
    private boolean showLoading;
    /**
     * When true, the loading mask is hidden as soon as page progress reaches 100.
     */
    private boolean autoHideLoading;
    /**
     * If set, it is told the new orientation on every configuration change.
     */
    private OrientationListener orientationListener;
    /**
     * Checked by the background sync result and by applyCookieAndReload, so late results do not
     * drive a WebView that has been released.
     */
    private boolean destroyed; // when true, the WebView used by this fragment is about to be destroyed.

    /**
     * Counts retries that come less than 120000 ms after the previous one and reports true on
     * every second such repeat. Example: presses at 0 s, 30 s and 60 s return false (first call),
     * false (count 1) and true (count 2, then reset to 0); a press at 90 s returns false again. A
     * gap of 2 minutes or more, or a non-positive interval, resets the count.
     */
    private boolean isRapidRetry() {
        // detects the user pressing retry repeatedly
        if(lastAttemptTime == null) {
            lastAttemptTime = new Date();
            attemptCount = 0;
            return false;
        }
        long interval = (new Date()).getTime() - lastAttemptTime.getTime();
        if(interval > 0 && interval < 2 * 60 * 1000) {
            // a repeated retry within 2 minutes = show no connection
            attemptCount++;
            if(attemptCount > 1) {
                lastAttemptTime = new Date();
                attemptCount = 0;
                return true;
            }else {
                lastAttemptTime = new Date();
                return false;
            }
        }
        // if it's been more than 2 minutes, start counting again.
        lastAttemptTime = new Date();
        attemptCount = 0;
        return false;
    }

    /**
     * State used only by isRapidRetry; a null value means no retry has happened yet.
     */
    private Date lastAttemptTime;
    private int attemptCount;

    // For Camera & Audio
    private void launchFilePicker() {
        // The main intent picks any openable file. Camera, video, image gallery, audio library,
        // system recorder and in-app recorder intents are offered as extra initial choices in the
        // same chooser, and the result comes back through onActivityResult.
        Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooserIntent.setType("*/*");
        ArrayList<Parcelable> extraIntents = new ArrayList<Parcelable>();

        // Uri the camera saves its image to
        cameraImageUri = Uri.fromFile(SurveyMediaCapture.getOutputFile(1));
        // Capture intents are offered only when the helper reports a camera app; the camera Uri
        // above has already been set either way, so the result handler checks whether the file
        // exists.
        if (cameraPermission != null && cameraPermission.hasCameraApp()) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            IntentHelper.setOutputUri(cameraIntent, cameraImageUri);
            IntentHelper.addToList(extraIntents, cameraIntent);
            Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            IntentHelper.addToList(extraIntents, videoIntent);
        }

        // Image Filepicker:
        Intent imageFileChooserIntent = new Intent();
        imageFileChooserIntent.setType("image/*");
        imageFileChooserIntent.setAction(Intent.ACTION_PICK);
        IntentHelper.addToList(extraIntents, imageFileChooserIntent);

        // Audio Lib:
        Intent audioFileChooserIntent = new Intent();
        audioFileChooserIntent.setAction(Intent.ACTION_PICK);
        audioFileChooserIntent.setType("vnd.android.cursor.dir/audio");
        IntentHelper.addToList(extraIntents, audioFileChooserIntent);

        // Record Audio:
        Intent recordAudioIntent = new Intent();
        recordAudioIntent.putExtra(Intent.EXTRA_TITLE, "Record Audio");
        recordAudioIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        // Both recorder intents write to this same Uri, so handleFileChooserResult finds audio
        // from either one at one path.
        recordAudioUri = AudioAttachmentHandler.getOutputUri(9);
        IntentHelper.setOutputUri(recordAudioIntent, recordAudioUri);
        IntentHelper.addToListWithOutput(extraIntents, recordAudioIntent);
        // The app's own audio recorder, writing to the same output uri
        Intent appRecordAudioIntent = new Intent();
        // Addresses the in-app recorder by package and class name, and is added to the list
        // directly rather than through IntentHelper, with the shared output Uri passed as
        // EXTRA_OUTPUT.
        appRecordAudioIntent.setComponent(new ComponentName(MobiAuditBaseApplication.getAppContext().getPackageName(),
                "com.cylara.mobiaudit.audio.AudioHandler"));
        appRecordAudioIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        appRecordAudioIntent.putExtra(MediaStore.EXTRA_OUTPUT, recordAudioUri);
        extraIntents.add(appRecordAudioIntent);


        // onActivityResult does not check this request code; it decides whether to handle a result
        // by whether an upload callback is pending.
        Intent chooser = Intent.createChooser(fileChooserIntent, getMyString("R.string.title_getimage_select_source"));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[0]));
        startActivityForResult(chooser, 12563);
    }

    private Cookie findSessionCookie(Profile profile, CookieStore cookieStore) {
        String domain = profile.getUrl().replace("https://", "").toLowerCase();
        /* Find the cookie with a matching domain */
        if (cookieStore == null) {
            cookieStore = profile.getCookieStore();
        }

        if (cookieStore == null) {
            return null;
        }

        for (Cookie cookie : cookieStore.getCookies()) {
            if (domain.startsWith(cookie.getDomain()) && !cookie.isExpired(new Date())) {
                return cookie;
            }
        }

        return null;
    }

    /**
     * Checks in this order: a result that is not OK cancels; a Uri in the intent data is a picked
     * file; otherwise the camera file, then the audio file, is delivered if it exists on disk.
     * Capture apps write to the preset Uri and return no data, so checking for the file shows
     * which source was used. If nothing is found, it cancels.
     */
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {

        if(resultCode != Activity.RESULT_OK) {
            cancelFileChooser();
            return;
        }
        // A picked file comes back as the intent data
        if(intent != null && intent.getData() != null) {
            deliverFileResult(intent.getData());
            return;
        }

        if (this.cameraImageUri != null) {
            // deliver the camera file only if it was actually written
            try {
                // If reading the path or checking the file throws, the callback is still answered
                // with null, so the page is not left waiting.
                String path = cameraImageUri.getPath();
                if(new File(path).exists()) {
                    deliverFileResult(this.cameraImageUri);
                    return;
                }
            } catch (Exception e) {
                cancelFileChooser();
                e.printStackTrace();
                return;
            }
        }
        if (this.recordAudioUri != null) {
            // deliver the audio file only if it was actually written
            try {
                // Same check as for the camera file; a failure here also answers the callback with
                // null.
                String path = recordAudioUri.getPath();
                if(new File(path).exists()) {
                    deliverFileResult(this.recordAudioUri);
                    return;
                }
            } catch (Exception e) {
                cancelFileChooser();
                e.printStackTrace();
                return;
            }
        }
        // no file to return
        cancelFileChooser();
    }

    /**
     * Answering with null tells the page that nothing was chosen and frees the callback for the
     * next chooser.
     */
    private void cancelFileChooser() {
        deliverFileResult(null);
    }

    // A callback can receive only one value, so this method delivers the result
    // to the webview and clears out the callback.
    private void deliverFileResult(Uri intentUri) {

        // filePathCallback takes priority and gets a one-element array, or null on cancel; the
        // legacy uploadCallback gets the bare Uri. Each callback is cleared after its one use.
        if(filePathCallback != null) {
            if(intentUri != null) {
                filePathCallback.onReceiveValue(new Uri[]{intentUri});
            } else {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = null;
        } else if(uploadCallback != null) {
            if(intentUri == null) {
                uploadCallback.onReceiveValue(null);
            } else {
                uploadCallback.onReceiveValue(intentUri);
            }
            uploadCallback = null;
        } else {
            // With no pending callback it returns early, so cameraImageUri is kept.
            return;
        }
        cameraImageUri = null;
    }

    private NavBar navBar;

    /**
     * Inflates the layout, stores rootView and the progress bar, applies the settings, and
     * installs the chrome client, the download listener and the web view client. It must run after
     * readArguments, because the zoomControls and wideViewport flags are read here.
     */
    public View createWebView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.maj_job_board, container, false);
        WebView wv = rootView.findViewById(R.id.webView);
        progressBar = rootView.findViewById(R.id.progressBar);
        // Starts the page at 100 percent scale.
        wv.setInitialScale(100);
        wv.setVerticalScrollBarEnabled(true);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);


        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Turns on pinch zoom but keeps the on-screen zoom buttons hidden.
        if(zoomControls) {
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }

        if(wideViewport) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
            }
        }

        int currentVersion = Build.VERSION.SDK_INT;

        settings.setAllowContentAccess(true);
        if(wideViewport) {
            if(currentVersion >= Build.VERSION_CODES.KITKAT) {
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
            }
        }

        // Pages loaded from file URLs get no access to other origins or to other files.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        if(currentVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // API 17+
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Remote debugging is turned on only in test builds and only on KitKat or later.
        if (MobiAuditBaseApplication.isTestBuild() && currentVersion >= Build.VERSION_CODES.KITKAT) {
            // chrome://inspect for debug
            WebView.setWebContentsDebuggingEnabled(true);
        }
        settings.setGeolocationEnabled(true);
        // Geolocation is granted only when the requesting origin's host matches the profile URL's
        // host, and the grant is not retained (false); with no profile it is always denied.
        wv.setWebChromeClient(new WebChromeClient() {
            // geolocation
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // only the profile's own site gets the location
                callback.invoke(origin, profile != null
                        && HostUtils.isSameHost(Uri.parse(profile.getUrl()).getHost(), Uri.parse(origin).getHost()), false);
            }

            // This function displays the progress of the web view
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // At 100 the bar fades out and the mask may hide; below 100 the bar is shown with
                // the value. Any exception in these view updates is caught, so super is still
                // called.
                try {
                    if(newProgress == 100) {
                        hideProgressBar();
                        if(autoHideLoading){
                            hideLoading();
                        }
                    }
                    else {
                        showProgressBar();
                        progressBar.setProgress(newProgress);
                    }
                } catch (Exception excep) {
                    excep.printStackTrace();
                }
                super.onProgressChanged(view, newProgress);
            }

            // file upload
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Callback used for delivering results back to the browser
                WebFragment.this.filePathCallback = filePathCallback;

                // First check permissions, THEN call launchFilePicker
                checkFilePermissions();
                // Returning true takes over the chooser; the callback stored above must later be
                // answered through deliverFileResult. It is stored before the permission check
                // because the picker may open asynchronously.
                return true;
            }

            // The following callbacks are needed to support image upload for pre-lollipop devies

            // Support for Android 3.0+
            public void openFileChooser(ValueCallback<Uri> uploadMsg){
                // The legacy overloads have no @Override; older WebViews call them by name, and
                // each one only stores the callback and then runs the same permission path.
                uploadCallback = uploadMsg;

                checkFilePermissions();
            }

            // Support for Android 3.0+
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType ){
                uploadCallback = uploadMsg;

                checkFilePermissions();
            }

            // Support for Android 4.1+
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadCallback = uploadMsg;

                checkFilePermissions();
            }

        });

        // File downloads
        wv.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                String filename = ContentDispositionParser.parseFileName(url, contentDisposition, mimetype);
                if(filename == null) {
                    filename = url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\')));
                }
                // DownloadManager makes its own request, so the WebView's cookies for the URL are
                // copied into it to keep the session.
                request.addRequestHeader("cookie", android.webkit.CookieManager.getInstance().getCookie(url));
                request.setMimeType(mimetype);
                request.allowScanningByMediaScanner();

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onScaleChanged(WebView wv, float oldscale, float newscale) {
                super.onScaleChanged(wv, oldscale, newscale);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The default response is computed first, but a local logo response replaces it
                // whenever the URL matches.
                WebResourceResponse resp = super.shouldInterceptRequest(view, request);
                WebResourceResponse resp2 = interceptInboxLogo(request.getUrl().toString());
                if(resp2 != null) {
                    return resp2;
                }
                return resp;
            }

            // API < 21, pass into the above  onRequest method
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                WebResourceResponse resp = super.shouldInterceptRequest(view, url);
                WebResourceResponse resp2 = interceptInboxLogo(url);
                if(resp2 != null) {
                    return resp2;
                }
                return resp;
            }

            // Serves inbox logos from local storage
            private WebResourceResponse interceptInboxLogo(String url) {
                // Only URLs under the fixed logo prefix plus the storage root are served locally.
                // A query string is dropped only when "?" is not the first character, and the
                // content type is always reported as image/jpeg.
                if(url.startsWith("https://inboxlogos.assetvendor-cdn.example/" + MobiAuditBaseApplication.getStorageRoot() + "inboxLogos/")) {
                    String path = url.substring(42); // strip scheme and host
                    if(path.indexOf("?") > 0) {
                        path = path.substring(0, path.indexOf("?"));
                    }
                    FileInputStream fis = FileUtils.openFileInput(path);
                    return new WebResourceResponse("image/jpeg", null, fis);
                }
                return null;
            }

            @Override
            public void onReceivedError(WebView view,
                                        int errorCode, String description, String failingUrl) {
                // Any load error reported through this callback shows the no-connection bar before
                // default handling runs.
                showNoConnection();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView wv2, String newUrl) {
                if(openSameDomainLinksInBrowser == false) {
                    String onDomain = Uri.parse(wv.getUrl()).getHost();
                    String toDomain = Uri.parse(newUrl).getHost();
                    if (HostUtils.isSameHost(onDomain, toDomain)) {
                        return false;
                    }
                }

                if(openOtherDomainLinksInBrowser == true) {
                    // look for a schema or a mailto link.
                    if((newUrl.matches("^[a-zA-Z0-9]+://.*$") || newUrl.startsWith("mailto:"))
                            && !newUrl.startsWith("file://")) {
                        // Open the link outside the WebView
                        openExternalUrl(newUrl);
                        return true;
                    }
                }
                return false; // false to load in webview
            }
        });
        // The WebView starts with a transparent background.
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setFocusable(true);

        return rootView;
    }

    /**
     * Both the granted and the denied outcome open the picker, so the permission answer never
     * stops the upload. The no-camera-apps case shows a message instead. For the European
     * preference the request is skipped and the picker opens at once. cameraPermission is used
     * directly, so this needs onCreateView to have finished.
     */
    private void checkFilePermissions() {
        cameraPermission.setOnGrantedListener(new PermissionGrantListener() {
            @Override
            public void onGranted() {
                launchFilePicker();
            }
        });
        cameraPermission.setOnDeniedListener(new PermissionDeniedCallback() {
            @Override
            public void onDenied() {
                launchFilePicker();
            }
        });
        cameraPermission.setOnNoCameraAppsListener(new PermissionDeniedCallback() {
            @Override
            public void onDenied() {
                cameraPermission.showMessage(getMyString("ma_permissions_no_camera_apps"), getMyString("ma_button_dismiss"));
            }
        });

        ShopperPreferences prefs = ShopperPreferences.getInstance();
        if(prefs.isEuropean()) {
            launchFilePicker();
        } else {
            cameraPermission.checkAndRequest();
        }
    }


    /**
     * Throws unless this fragment's profile has the same id as the store's active profile; only
     * then does it ask the activity to reload the profile.
     */
    public void reloadActiveProfile() {
        Profile profile;
        ProfileStore store = ProfileStore.getInstance();
        profile = store.getActiveProfile();
        if(this.profile == null || this.profile.getId().equals(profile.getId()) == false) {
            throw new RuntimeException("profile is not the active profile!!?!??!");
        }
        mobiAuditActivity.reloadProfile();
    }

    /**
     * Hides the activity's loading state as well as this fragment's mask.
     */
    public void hideLoading() {
        if(mobiAuditActivity != null) {
            this.mobiAuditActivity.hideLoading();
        }
        loadingMask.setVisibility(View.GONE);
    }

    /**
     * The fade runs only on a real visible-to-gone change, not on every progress tick.
     */
    protected void hideProgressBar() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            progressBar.setAnimation(fadeOut);
            progressBar.setVisibility(View.GONE);
        }
    }

    // Runs the script only when the WebView is still present.
    @SuppressLint("NewApi")
    public void evaluateScript(String script) {
        // Does nothing for a null script or a missing WebView. KitKat and later use
        // evaluateJavascript; older versions load a "javascript:" URL.
        if(script != null) {
            if (webView == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(script, null);
            } else {
                webView.loadUrl("javascript:" + script);
            }
        }
    }

    public void triggerRefresh() {
        mobiAuditActivity.refresh();
    }

    /**
     * Starts an ACTION_VIEW intent from the activity; failures, such as no app being able to
     * handle the link, are printed and ignored.
     */
    public void openExternalUrl(String newUrl) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
            mobiAuditActivity.startActivity(i);
        }
        catch(Exception excep) {
            excep.printStackTrace();
        }
    }

    /**
     * A null bundle leaves the field defaults. Missing keys fall back to: session needed, order
     * 20, links opened in the browser, loading shown, the MobiAuditJobs bridge on, no wide
     * viewport, no zoom controls and no auto-hide.
     */
    public void readArguments(Bundle arguments) {
        if (arguments != null) {
            this.title = arguments.getString("ARG_TITLE");
            this.url = arguments.getString("ARG_URL");
            this.sessionNeeded = arguments.getBoolean("ARG_SESSION_NEEDED", true);

            this.openOtherDomainLinksInBrowser = arguments.getBoolean("ARG_OPEN_SAME_DOMAIN_LINKS_IN_BROWSER", true);
            this.fragment = arguments.getString("ARG_FRAGMENT");
            this.htmlContent = arguments.getString("ARG_HTML_CONTENT");
            this.order = arguments.getInt("ARG_FRAGMENT_ORDER", 20);
            this.profileId = arguments.getString("ARG_PROFILE_ID");
            this.initialLoading = arguments.getBoolean("ARG_INITIAL_LOADING", true);
            this.openOtherDomainLinksInBrowser = arguments.getBoolean("ARG_OPEN_OTHER_DOMAIN_LINKS_IN_BROWSER", true);
            this.openSameDomainLinksInBrowser = arguments.getBoolean("ARG_OPEN_SAME_DOMAIN_LINKS_IN_BROWSER", true);
            this.disableMobiAuditJobs = arguments.getBoolean("ARG_DISABLE_MOBIAUDITJOBS_OBJECT", false);
            this.wideViewport = arguments.getBoolean("ARG_WIDE_VIEWPORT", false);
            this.showLoading = arguments.getBoolean("ARG_SHOW_LOADING", true);
            this.autoHideLoading = arguments.getBoolean("ARG_AUTOHIDE_LOADING", false);
            this.zoomControls = arguments.getBoolean("ARG_ZOOM_CONTROLS", false);

        }
    }

    /**
     * Without a session it loads directly. Otherwise it clears the profile's cookie store and then
     * looks for a session with needSession true, so that a fresh server sync runs when no cookie
     * is found.
     */
    public void reload() {
        resetNavBar();

        if (initialLoading) {
            showLoading();
        }

        if (sessionNeeded == false) {
            loadContent();
            return;
        }
        // When profile is absent, handle it by showing a failure message.
        if (profile == null) {
            showNoConnection();
            return;
        }
        profile.setCookieStore(null);
        loadWithSession(true);
    }

    /**
     * A history entry is placed inside single quotes in a navigation script. With no history, the
     * page's back handler runs, and if it returns false the page calls
     * MobiAuditJobs.backNotHandled. Script failures are printed.
     */
    public void goBack() {
        if(!history.isEmpty()) {
            String url = history.pop();
            JsEvaluator.evaluate(webView, "window.location='" + url + "'");
        } else {
            try {
                // let the page handle the back button:
                runJavascript("if (!MAJ_DeviceWrapper._mobileAppBackBtnHandler()){MobiAuditJobs.backNotHandled();}");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void closeHost() {
        mobiAuditActivity.closeWebFragment();
    }

    /**
     * Leaves the decision to close to the page's close handler; any failure while running the
     * script is ignored.
     */
    public void requestClose() {
        try {
            runJavascript("MAJ_DeviceWrapper._mobileAppCloseBtnHandler();");
        } catch(Exception excep) {
            // ignored
        }
    }

    /**
     * Sets destroyed first so that pending async results stop, then stops loading and blanks the
     * page. Adding a placeholder under MobiAuditJobs and then removing that name detaches the
     * page's bridge. Finally it destroys jsInterface and, if present, hostBridge. It needs the
     * objects created in onCreateView.
     */
    @SuppressLint("JavascriptInterface")
    public void releaseResources() {
        // stops the webview and detaches its JavaScript interfaces.
        this.destroyed = true;
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.addJavascriptInterface(new Object(), "MobiAuditJobs");
        webView.removeJavascriptInterface("MobiAuditJobs");
        jsInterface.destroy();
        if (hostBridge != null) {
            hostBridge.destroy();
        }
    }

    /**
     * Like evaluateScript but without the null-WebView check; a null script is ignored.
     */
    @SuppressLint("NewApi")
    public void runJavascript(String script) {
        if(script != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(script, null);
            } else {
                webView.loadUrl("javascript:" + script);
            }
        }
    }

    public String getFragment() {
        return fragment;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Gives the title as the message, or an empty string when there is no title.
     */
    @Override
    public String getMessage() {
        if (title != null) {
            return title;
        }
        return "";
    }

    public void setCloseVisible(boolean visible)
    {
        closeMenuItem.setVisible(visible);
    }

    /**
     * Returns the fragment order read from the arguments.
     */
    @Override
    public int getErrorCode() {
        return order;
    }

    /**
     * The format must take three integers. A normal pick goes through onDateSet with the picker's
     * year, month and day, and the month follows DatePicker's zero-based counting. The extra
     * dialog button formats 888888, 0, 0 and a cancel formats 999999, 0, 0. Example:
     * "cb(%d,%d,%d)" becomes "cb(888888,0,0)" on the button.
     */
    public void showDatePicker(String format, int year, int month, int day)
    {
        pendingDateFormat = format;
        DatePickerDialogFragment datePicker = new DatePickerDialogFragment();
        datePicker.setup(this, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checks the date format first and then the time format, so whichever one is
                // pending gets the button value; it is cleared after it runs.
                if (pendingDateFormat != null) {
                    evaluateScript(String.format(Locale.US, pendingDateFormat, 888888, 0, 0));
                    pendingDateFormat = null;
                }
                else if (pendingTimeFormat != null) {
                    evaluateScript(String.format(Locale.US, pendingTimeFormat, 888888, 0));
                    pendingTimeFormat = null;
                }
            }
        }, year, month, day);
        datePicker.show(getFragmentManager(), "datePicker");
    }

    /**
     * Shows the mask only when ARG_SHOW_LOADING allowed it.
     */
    public void showLoading() {
        if(showLoading) {
            showLoadingMessage(getMyString("R.string.message_loading"));
        }
    }

    /**
     * Shows the mask with any text, without checking the showLoading flag.
     */
    public void showLoadingMessage(final String message) {
        loadingMessage.setText(message);
        loadingMask.setVisibility(View.VISIBLE);
    }

    /**
     * Routes through showError, so the loading mask is hidden and the logout button too.
     */
    public void showNoConnection() {
        showError(getMyString("ma_message_no_connection"));
    }

    /**
     * Keys are passed to LocalizationManager exactly as written, including those that read like
     * resource names; its lookup supplies a fallback.
     */
    private String getMyString(String key) {
        return LocalizationManager.getInstance().getStringOrFallback(key);
    }

    /**
     * Always asks the server, unlike loadWithCookieStore, which tries a stored cookie first;
     * onCreateView uses it for the first load.
     */
    private void syncProfile() {
        resetNavBar();
        if (initialLoading) {
            showLoading();
        }
        // When profile is absent, handle it by showing a failure message.
        if (profile == null) {
            showNoConnection();
            return;
        }
        fetchAndSyncProfile(profile);
    }

    private void resetNavBar() {
        navBar.reset();
    }

    /**
     * Passing a null store makes findSessionCookie use the profile's own cookie store.
     */
    private void loadWithSession(boolean needSession) {
        loadWithCookieStore(needSession, null);
    }

    /**
     * A found cookie is applied and the page loaded. With no cookie and needSession true, a server
     * sync runs. With no cookie and needSession false, nothing more happens. After a sync the
     * result handler calls this with false, so a second miss cannot start another fetch.
     */
    private void loadWithCookieStore(boolean needSession, CookieStore cookieStore) {
        resetNavBar();

        if (initialLoading) {
            showLoading();
        }
        // When profile is absent, handle it by showing a failure message.
        if (profile == null) {
            showNoConnection();
            return;
        }
        Cookie cookie = findSessionCookie(profile, cookieStore);

        if (cookie != null) {
            applyCookieAndReload(profile, cookie);
        }
        else if (needSession) {
            // No appropriate session found in cookie
            fetchAndSyncProfile(profile);
        }
    }

    /**
     * Fills the nav bar with the localized no-connection message and the logout and retry labels.
     */
    private void setupNoConnectionNav(View view) {
        navBar.setMessage(getMyString("ma_message_no_connection"));

        navBar.setLogoutText(getMyString("ma_maj_button_logout"));
        navBar.setRetryText(getMyString("ma_maj_button_retry"));
    }

    /**
     * The logout button is offered only for MAJ profiles.
     */
    private void showLogoutButton() {
        if (profile != null && profile.isMAJ()) {
            navBar.setLogoutVisible(true);
        }
    }

    /**
     * Hides loading, shows the message and hides logout; callers that want logout call
     * showLogoutButton afterwards.
     */
    private void showError(String message) {
        hideLoading();
        navBar.setMessage(message);
        navBar.show();
        navBar.setLogoutVisible(false);
    }

    /**
     * When the URL is already shown, the page is reloaded rather than loaded again. HTML content
     * is used only when there is no URL, and with neither set nothing is loaded.
     */
    private void loadContent() {
        // Display or reload the url, else show the html content.
        if (url != null) {
            if (url.equals(webView.getUrl())) {
                webView.reload();
            }
            else {
                webView.loadUrl(url);
            }
        }
        else if(htmlContent != null) {
            webView.loadData(htmlContent, "text/html", null);
        }
    }

    /**
     * Only name=value is copied into the WebView cookie store under the profile URL. It is
     * flushed, or synced before Lollipop, so the next request carries it. If the fragment was
     * marked destroyed meanwhile, its resources are released again right after the load starts.
     */
    private void applyCookieAndReload(Profile profile, Cookie cookie) {
        CookieManager manager = CookieManager.getInstance();
        String sessionCookie = cookie.getName() + '=' + cookie.getValue();
        manager.setCookie(profile.getUrl(), sessionCookie);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

        if (url != null && url.equals(webView.getUrl())) {
            webView.reload();
        }
        else {
            loadContent();
        }
        if (destroyed) {
            releaseResources();
        }
    }

    /**
     * The cookie store and the server call run on a background thread, and the result is handled
     * on the UI thread. It uses the thread-pool executor, so it does not wait behind other
     * AsyncTasks.
     */
    private void fetchAndSyncProfile(Profile profile) {

        new AsyncTask<Void, Void, String>() {

            private CookieStore cookieStore;

            @Override
            protected String doInBackground(Void... params) {
                // Keeps the store read in the background for onPostExecute, which passes it back
                // into loadWithCookieStore.
                cookieStore = profile.getCookieStore();
                return ServerApi.fetchMspList(profile, cookieStore);
            }

            @Override
            protected void onPostExecute(String response) {

                // A response that arrives after releaseResources is dropped without touching the
                // views.
                if (destroyed) {
                    return;
                }
                if (response != null) {
                    // Only a response containing this exact XML counts as wrong credentials; any
                    // other non-null text is parsed as a session list.
                    String authFailureResponse = "<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>";
                    if (response.contains(authFailureResponse)) {
                        showError(getMyString("ma_sync_wrong_password"));
                        showLogoutButton();
                    }
                    else {
                        try {
                            SessionParser parser = SessionParser.parse(response);
                            ArrayList<SessionEntry> entries = parser.getEntries();

                            ProfileStore profileStore = ProfileStore.getInstance();
                            profileStore.setIdentityAlias(parser.getIdentityAlias());
                            if (profile.isMAJ()) {
                                profileStore.syncMspProfiles(entries);
                            }
                            // needSession is false here, so if no cookie is found the page stays
                            // as it is and no second sync starts.
                            loadWithCookieStore(false, cookieStore);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            showNoConnection();
                        }
                    }
                }
                else {
                    // A null response and a parse failure both end in the no-connection message.
                    showNoConnection();
                }
                super.onPostExecute(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A rapid repeat only shows the no-connection message; otherwise it saves the current address
     * first so that reload reopens that page.
     */
    public void retry() {
        if (isRapidRetry()) {
            // too many retries within 2 minutes.
            showNoConnection();
        } else {
            saveCurrentUrl();
            reload();
        }
    }

    /**
     * The WebView can report null before any page has loaded, and then loadContent falls back to
     * htmlContent.
     */
    public void saveCurrentUrl() {
        this.url = webView.getUrl();
    }

    /**
     * Any result that arrives while an upload callback is pending is treated as the chooser's
     * result, because the request code is not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            super.onActivityResult(requestCode, resultCode, intent);
        }
        catch(Exception excep) {
            excep.printStackTrace();
        }
        if (filePathCallback != null || uploadCallback != null) {
            handleFileChooserResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Assumes the hosting activity is a MobiAudit.
     */
    public void setHostBarVisible() {
        MobiAudit activity = (MobiAudit) getActivity();
        activity.setHostBarVisible(true);
    }

    /**
     * The fade-in runs only on a real gone-to-visible change.
     */
    protected void showProgressBar() {
        if (progressBar.getVisibility() == View.GONE) {
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            progressBar.setAnimation(fadeIn);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /* Date and time picker support:
        the pending format receives the picked values and is run as a script.
    */

    private String pendingDateFormat = null;
    /**
     * At most one of the two pending formats is expected at a time; each is cleared after use so
     * that a later dialog callback cannot run the same script twice.
     */
    private String pendingTimeFormat = null;
    // DatePickerDialog.OnDateSetListener:
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Locale.US keeps the formatted digits ASCII whatever the device locale is.
        if (pendingDateFormat != null) {
            evaluateScript(String.format(Locale.US, pendingDateFormat, year, month, day));
            pendingDateFormat = null;
        }
    }

    // TimePickerDialog.OnTimeSetListener:
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (pendingTimeFormat != null) {
            evaluateScript(String.format(Locale.US, pendingTimeFormat, hourOfDay, minute));
            pendingTimeFormat = null;
        }
    }

    // DialogInterface.OnCancelListener interface:
    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel sends the fixed value 999999 with zeros; the date format is checked before the
        // time format.
        if (pendingDateFormat != null) {
            evaluateScript(String.format(Locale.US, pendingDateFormat, 999999, 0, 0));
            pendingDateFormat = null;
        }
        else if (pendingTimeFormat != null) {
            evaluateScript(String.format(Locale.US, pendingTimeFormat, 999999, 0));
            pendingTimeFormat = null;
        }
    }

    /**
     * The format must take two integers: a pick sends the hour and minute, the button sends
     * 888888, 0 and a cancel sends 999999, 0.
     */
    public void showTimePicker(String format, int hour, int minute)
    {
        pendingTimeFormat = format;
        TimePickerDialogFragment timePicker = new TimePickerDialogFragment();
        timePicker.setup(this, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (pendingTimeFormat != null) {
                    evaluateScript(String.format(Locale.US, pendingTimeFormat, 888888, 0));
                    pendingTimeFormat = null;
                }
                else if (pendingDateFormat != null) {
                    evaluateScript(String.format(Locale.US, pendingDateFormat, 888888, 0, 0));
                    pendingDateFormat = null;
                }
            }
        }, hour, minute);
        timePicker.show(getFragmentManager(), "timePicker");
    }

    /**
     * Launch failures, such as no matching activity, are printed rather than thrown.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        }
        catch(Exception excep) {
            excep.printStackTrace();
        }
    }

    // ACTIONBAR INFO:

    // inflate the toolbar options such as close (done)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The close item starts hidden until setCloseVisible is called; the menu exists only
        // because onCreateView calls setHasOptionsMenu(true).
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.web_fragment, menu);
        closeMenuItem = menu.findItem(R.id.menu_close);
        closeMenuItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        // Close asks the page through requestClose; the event is still passed on to super.
        if (itemID == R.id.menu_close) {
            requestClose();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards only the new orientation value to the listener, if one is set.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if(orientationListener != null) {
            orientationListener.onOrientationChanged(configuration.orientation);
        }
    }

    /**
     * The order matters: arguments are read before createWebView uses them, the mask and nav bar
     * exist before any showLoading or error, and the bridges are attached before the first load so
     * the page's scripts can see them. The camera helper is created last and is needed only when
     * the page asks for a file.
     */
    @Override
    @SuppressLint("JavascriptInterface")
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState  ) {
        setHasOptionsMenu(true);
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();
        readArguments(getArguments());
        // Inflate the layout and set up the WebView.
        webView = createWebView(inflater, container).findViewById(R.id.webView);
        mobiAuditActivity = (MobiAudit) getActivity();
        loadingMask = rootView.findViewById(R.id.loading_mask);
        loadingMessage = rootView.findViewById(R.id.loading_msg);

        navBar = new NavBar();
        navBar.attach(rootView);
        // The nav-bar retry calls reload directly, so it skips retry's rapid-press check and
        // saveCurrentUrl.
        navBar.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
        navBar.setLogoutVisible(false);
        navBar.setRefreshListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerRefresh();
            }
        });
        setupNoConnectionNav(rootView);

        // An explicit profile id wins over the active MAJ profile; a null result makes every
        // session path show no connection.
        if(profileId != null) {
            profile = ProfileStore.getInstance().getProfile(profileId);
        }
        else {
            // MAJ page requests
            profile = ProfileStore.getInstance().getActiveMajProfile();
        }
        // Created even when not exposed, so releaseResources can always destroy it.
        jsInterface = new MAJWebJSStuff(this.mobiAuditActivity, this.webView, this);
        if(disableMobiAuditJobs == false) {
            webView.addJavascriptInterface(this.jsInterface, "MobiAuditJobs");
        }

        // Calls from JavaScript arrive off the UI thread, so navigateToAddProfile moves its work
        // to the UI thread before touching the activity.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void navigateToAddProfile(final String domain, final String username) {
                mobiAuditActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mobiAuditActivity == null){
                            return;
                        }
                        mobiAuditActivity.navigateToAddProfile(domain, username);
                    }
                });
            }
        }, "MobiAudit");

        // The bridge is optional and comes from a global factory; with no factory, hostBridge
        // stays null, and releaseResources checks for that.
        ViewFactory factory = MobiAuditSettings.viewFactory;
        if (factory != null) {
            hostBridge = factory.create(mobiAuditActivity, this , webView);
            hostBridge.init();
        }

        if (initialLoading) {
            showLoading();
        }
        if (sessionNeeded) {
            syncProfile();
        }
        else {
            loadContent();
        }
        // The activity reaches the helper through a weak reference, so permission responses can be
        // passed to it without the activity keeping it alive.
        cameraPermission = new CameraPermissionHelper(mobiAuditActivity, new String[]{Manifest.permission.CAMERA});
        cameraPermission.setPermissionRequestCode(13);
        cameraPermission.setActivityRequestCode(124);
        // Relay permission responses from the activity to the camera permission helper
        mobiAuditActivity.permissionHelper = new WeakReference<>(cameraPermission);

        return rootView;
    }

    /**
     * Created at the end of onCreateView; checkFilePermissions uses it directly, while
     * launchFilePicker checks it for null.
     */
    private CameraPermissionHelper cameraPermission;

    private WebHostBridge hostBridge;
}
