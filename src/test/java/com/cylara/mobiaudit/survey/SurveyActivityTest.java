/*
 * Runs a downloaded survey in SurveyActivity and drives it through the Java bridges that its page
 * uses, since no JavaScript runs. The tests cover reading and saving proto and survey XML,
 * suspend, finish, discard, screen-out, decline, attachments from camera, picker and recorders,
 * scanners, text box, pickers, pause, volume keys and opening another survey. download prepares
 * every test by fetching inbox, survey and proto from the server and storing them where the
 * activity reads them, without a sync. Tests open the activity either directly through open or
 * through MobiAudit and AppTestSupport.openSurvey. The page's replies are checked as the script
 * last evaluated or loaded in the shadow WebView.
 */
package com.cylara.mobiaudit.survey;

import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.view.KeyEvent;
import android.view.View;


import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.audio.AudioHandler;
import com.cylara.mobiaudit.barcodeScanner.SimpleScannerActivity;
import com.cylara.mobiaudit.barcodeScanner.ZxingScannerActivity;
import com.cylara.mobiaudit.cameraActivity.CameraActivity;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.FileStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.video.VideoPlayerActivity;
import com.cylara.mobiaudit.videoRecorder.VideoRecorder;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;

import app.storage.FileUtils;
import app.storage.StorageRouter;
import app.sync.ServerApi;
import app.sync.SyncManager;

/** Runs a downloaded survey as MobiAudit.openSurvey starts it, calling the bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
    /**
     * Started anew in download before every test.
     */
    private static String url;
    /**
     * The profile download creates, and that inbox's survey 5001; both are used to build intents
     * and to query the server.
     */
    private Profile profile;
    private Survey survey;

    /** No request waits for ever. */
    @BeforeClass
    public static void timeLimits() {
        // These JDK properties bound the connect and read times of URL connections to 20 s each,
        // so a stalled server fails a test instead of hanging it.
        System.setProperty("sun.net.client.defaultConnectTimeout", "20000");
        System.setProperty("sun.net.client.defaultReadTimeout", "20000");
    }

    /**
     * What a sync leaves on the device: inbox, survey and proto of alice's survey 5001. The server starts inside the
     * test's environment: its TLS then runs on that environment's provider (under the JDK's own TLS a first request
     * broke the server's TLS set-up with Robolectric's Conscrypt installed).
     */
    @Before
    public void download() throws Exception {
        url = server.StandInServer.startForApp();
        AppTestSupport.reset();
        ProfileStore store = ProfileStore.getInstance();
        profile = store.getProfile(store.createProfile("alice", "alice-pass", url));
        // The server's inbox JSON is parsed with Gson, and each survey in it then gets this
        // profile set.
        Inbox inbox = new Gson().fromJson(ServerApi.getInbox(profile), Inbox.class);
        for (Survey s : inbox.getSurveys()) {
            s.setProfile(profile);
        }
        InboxManager manager = InboxManager.getInstance();
        // The inbox goes straight into InboxManager, is marked initialized, and is saved to the
        // inbox file.
        manager.inboxes.put(profile.getId(), inbox);
        manager.initialized = true;
        manager.saveInboxFile(profile.getId());
        survey = inbox.getSurveyById("5001");
        // The survey XML and proto are fetched for the survey's generation version and stored
        // under the profile.
        FileStore.saveSurvey(profile.getId(), survey.getId(), ServerApi.getSurveyXml(profile, survey.getServerID(), survey.getGenerationVersion()));
        FileStore.saveProto(profile.getId(), survey.getProtoId(), ServerApi.buildProtoSurveyRequest(profile, survey.getProtoId(), survey.getGenerationVersion()).post());
    }

    /**
     * The intent carries the survey, profile and proto ids and the practice flag, and setup runs
     * the activity through resume.
     */
    private ActivityController<SurveyActivity> open(boolean practice) {
        Intent intent = new Intent();
        intent.putExtra("EXTRAKEY_SURVEY_ID", survey.getId());
        intent.putExtra("EXTRAKEY_PROFILE_ID", profile.getId());
        intent.putExtra("EXTRAKEY_PROTO_ID", survey.getProtoId());
        intent.putExtra("EXTRAKEY_PRACTICE", practice);
        return Robolectric.buildActivity(SurveyActivity.class, intent).setup();
    }

    private static ShadowWebView web(SurveyActivity activity) {
        return shadowOf(activity.webView);
    }

    private static MobiAuditJSStuff bridge(SurveyActivity activity) {
        return AppTestSupport.bridge(activity, "MobiAudit");
    }

    /**
     * The bridge hands out XML in chunks while getXMLHasMoreInStream is true; joining the chunks
     * before URL-decoding means an escape split across two chunks still decodes.
     */
    private static String readAll(MobiAuditJSStuff page, boolean proto) throws Exception {
        String text = proto ? page.getProtoXML() : page.getSurveyXML();
        while (page.getXMLHasMoreInStream()) {
            text += proto ? page.getProtoXML() : page.getSurveyXML();
        }
        return URLDecoder.decode(text, "UTF-8");
    }

    /**
     * The saved inbox as text, searched for counters such as suspendCount and screenOutCount.
     */
    private String inboxFile() {
        return FileStore.readInboxData(profile.getId());
    }

    /** As the app opens it: MobiAudit starts (and syncs), the inbox's Open button, the start dialog's Start. */
    @Test
    public void opensFromTheInboxWithTheBridgesAndReadsProtoAndSurvey() throws Exception {
        MobiAudit audit = Robolectric.buildActivity(MobiAudit.class).setup().get();
        // Waits for MobiAudit's own load and sync to end before opening, so the survey doesn't
        // open in the middle of them.
        until(() -> !InboxManager.getInstance().loading && !SyncManager.getInstance().syncing);
        SurveyActivity activity = AppTestSupport.openSurvey(audit, survey.getId());
        assertEquals("file:///android_asset/www/index.html", web(activity).getLastLoadedUrl());
        assertNotNull(web(activity).getJavascriptInterface("MobiAuditSurvey"));
        assertNotNull(web(activity).getJavascriptInterface("Geo"));
        assertNotNull(web(activity).getJavascriptInterface("NetworkManagerBridgeAPI"));
        // true reads the proto XML and false the survey XML.
        assertTrue(readAll(bridge(activity), true).contains("<Question id=\"q4\" type=\"photo\">"));
        assertTrue(readAll(bridge(activity), false).startsWith("<Survey protoId=\"P100\""));
    }

    @Test
    public void answersSavedAndReopenedWithViewState() throws Exception {
        ActivityController<SurveyActivity> run = open(false);
        MobiAuditJSStuff page = bridge(run.get());
        // The answer is added by rewriting q1's opening tag within the survey XML.
        String answered = readAll(page, false).replace("<Question id=\"q1\" type=\"text\">", "<Question id=\"q1\" type=\"text\" answer=\"Ann\">");
        page.setSurveyXML(answered);
        page.overwriteViewState("{\"scroll\":120}");
        page.saveInbox();
        page.saveSessionData();
        // The counter is raised and the inbox saved again, so the file then holds suspendCount 1.
        page.incrementSuspendCounter();
        page.saveInbox();
        page.finish();
        // finish is processed only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(run.get().isFinishing());
        assertTrue(inboxFile().contains("\"suspendCount\":1"));
        // saveSessionData leaves sessions.txt under the storage root, profile id and survey id.
        assertTrue(FileUtils.fileExists(MobiAuditBaseApplication.getStorageRoot() + profile.getId() + "/" + survey.getId() + "/sessions.txt"));

        // A second activity must read back both the saved answer and the view state.
        SurveyActivity again = open(false).get();
        assertTrue(readAll(bridge(again), false).contains("answer=\"Ann\""));
        assertEquals("{\"scroll\":120}", bridge(again).getViewState());
    }

    /** Suspended with two picked photos, then one photo deleted and Finish, each followed by the sync that the return to
     *  the inbox starts: the server has the answers of each save and the photo kept (sent once), the deleted one is gone
     *  from it, the survey leaves the device. */
    @Test
    public void suspendedThenFinishedSurveyReachesTheServerWithItsPhoto() throws Exception {
        MobiAudit audit = Robolectric.buildActivity(MobiAudit.class).setup().get();
        until(() -> !InboxManager.getInstance().loading && !SyncManager.getInstance().syncing);
        SurveyActivity activity = AppTestSupport.openSurvey(audit, "5003");
        // The ids of both picked photos are kept so the second can be deleted later.
        String[] photos = {pick(activity, "shop.jpg", false), pick(activity, "blurred.jpg", false)};
        String answers = "<Survey protoId=\"P200\"><Question id=\"q2\" type=\"text\" answer=\"%s\"/></Survey>";
        // close with false suspends the survey, after which the server holds the answers and both
        // photos.
        AppTestSupport.close(audit, activity, String.format(answers, "Clean"), false);
        assertTrue(ServerApi.getSurveyXml(profile, "5003", "2").contains("answer=\"Clean\""));
        assertEquals(2, ServerApi.getAttachments(profile, "5003").size());

        activity = AppTestSupport.openSurvey(audit, "5003");
        // The blurred photo is deleted, then close with true finishes the survey.
        bridge(activity).deleteImage(photos[1]);
        AppTestSupport.close(audit, activity, String.format(answers, "Clean and lit"), true);
        assertTrue(String.valueOf(SyncManager.getInstance().errors), SyncManager.getInstance().errors.isEmpty());
        // Once finished, the survey leaves the inbox.
        assertEquals(null, InboxManager.getInstance().getInbox(profile.getId()).getSurveyById("5003"));
        assertTrue(ServerApi.getSurveyXml(profile, "5003", "2").contains("answer=\"Clean and lit\""));
        String onServer = new Gson().toJson(ServerApi.getAttachments(profile, "5003"));
        assertTrue(onServer, onServer.contains("q4_shop") && !onServer.contains("q4_blurred"));
    }

    /** Saved answers discarded on the page (Discard, then finish, as www/index.html does): the reopened page gets none,
     *  and the sync that follows the return to the inbox takes them off the server too. */
    @Test
    public void discardedAnswersLeaveTheDeviceAndTheServer() throws Exception {
        MobiAudit audit = Robolectric.buildActivity(MobiAudit.class).setup().get();
        until(() -> !InboxManager.getInstance().loading && !SyncManager.getInstance().syncing);
        AppTestSupport.close(audit, AppTestSupport.openSurvey(audit, "5001"), "<Survey protoId=\"P100\" answer=\"Ann\"/>", false);
        assertTrue(ServerApi.getSurveyXml(profile, "5001", "2").contains("Ann"));

        SurveyActivity activity = AppTestSupport.openSurvey(audit, "5001");
        // discard then finish, in the order www/index.html uses.
        bridge(activity).discard();
        bridge(activity).finish();
        shadowOf(Looper.getMainLooper()).idle();
        // receiveResult hands the activity's result to MobiAudit, which starts the sync that
        // removes the answers from the server.
        shadowOf(audit).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        until(() -> !InboxManager.getInstance().loading && !SyncManager.getInstance().syncing);
        // The reopened page gets empty survey XML.
        assertEquals("", bridge(AppTestSupport.openSurvey(audit, "5001")).getSurveyXML());
        assertFalse(ServerApi.getSurveyXml(profile, "5001", "2").contains("Ann"));
    }

    @Test
    public void screenOutAndDecline() {
        SurveyActivity activity = open(false).get();
        // Idling lets screenOut's inbox save reach the file.
        bridge(activity).screenOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(inboxFile().contains("\"screenOutCount\":1"));
        bridge(activity).decline();
        bridge(activity).finish();
        shadowOf(Looper.getMainLooper()).idle();
        // decline then finish gives result code 3452 with the survey id.
        assertEquals(3452, shadowOf(activity).getResultCode());
        assertEquals(survey.getId(), shadowOf(activity).getResultIntent().getStringExtra("EXTRAKEY_SURVEY_ID"));
    }

    /**
     * The first %s takes the attachment id and the second the type, so split("'") of
     * "onAttached('q4','ID','image')" gives "onAttached(", "q4", ",", then ID at index 3.
     */
    private static final String ATTACHED = "onAttached('q4','%s','%s')";

    /** The page asks for an attachment allowing the given kind only ("allowTakingPhoto" ...); the device has a camera app. */
    private static void attach(SurveyActivity activity, String allowed) throws Exception {
        // The permission and a camera app registered for IMAGE_CAPTURE let capture intents
        // resolve.
        shadowOf(activity).grantPermissions(android.Manifest.permission.CAMERA);
        ComponentName cameraApp = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        // Every flag starts at 0 and the allowed one flips to 1, then quotes become double and 0/1
        // become false/true; "allowPickingImage" gives
        // {"allowTakingPhoto":false,"allowPickingImage":true,...}. This works because each value
        // is one digit.
        bridge(activity).captureAttachmentWithNameAndSettings(ATTACHED, "onAttachFailed('q4','%s')", "q4", "q4_%ORIGINALFILENAME%", ("{'allowTakingPhoto':0,'allowPickingImage':0,'allow3rdPartyImageCapture':0,'allowRecordingAudio':0,"
                + "'allowPickingAudio':0,'allow3rdPartyAudioRecorders':0,'allowRecordingVideo':0,'allowPickingVideo':0,'allow3rdPartyVideoRecorders':0}")
                .replace("'" + allowed + "':0", "'" + allowed + "':1").replace('\'', '"').replace(":0", ":false").replace(":1", ":true"));
        // Idling lets the chooser or activity that the call starts be recorded.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void jpeg(File file, boolean gps) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8×8 bitmap compressed as JPEG at quality 90 makes a small valid image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (gps) {
            ExifInterface exif = new ExifInterface(file.getPath());
            // EXIF stores degrees, minutes and seconds as rationals: 52/1,30/1,0/1 is 52.5, and
            // 13/1,24/1,36/1 is 13 + 24/60 + 36/3600 = 13.41.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "52/1,30/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "13/1,24/1,36/1");
            exif.saveAttributes();
        }
    }

    /** An image picked in the chooser that the page's capture call starts; the id the page is given. */
    private static String pick(SurveyActivity activity, String name, boolean gps) throws Exception {
        attach(activity, "allowPickingImage");
        // Picking an image starts ACTION_GET_CONTENT.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(activity.getCacheDir(), name);
        jpeg(picked, gps);
        // The file's URI comes back as the picked data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        // The id is taken from the success script at index 3, as with ATTACHED.
        return web(activity).getLastEvaluatedJavascript().split("'")[3];
    }

    /** The attachment the success callback names, with its question and name from the page's template. */
    private AttachmentImage attached(SurveyActivity activity, String type) {
        String script = web(activity).getLastEvaluatedJavascript();
        // The script must name q4 and end with the expected type.
        assertTrue(script, script.startsWith("onAttached('q4','") && script.endsWith("','" + type + "')"));
        // The id from the script is the key into the survey's stored attachments.
        AttachmentImage img = AttachmentStore.getInstance().loadAttachments(profile.getId(), survey.getId()).get(script.split("'")[3]);
        assertEquals("q4", img.getQid());
        assertTrue(img.getOriginalName().startsWith("q4_"));
        return img;
    }

    /** One allowed type goes straight to the in-app camera; the page reads the survey's attachments back. */
    @Test
    public void photoFromTheInAppCamera() throws Exception {
        SurveyActivity activity = open(false).get();
        attach(activity, "allowTakingPhoto");
        // With a single allowed type no chooser shows; CameraActivity starts with the target path
        // in EXTRA_KEY_USE_INTERNAL.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        String path = camera.getStringExtra("EXTRA_KEY_USE_INTERNAL");
        // The test writes the photo where that path resolves, as the camera would have done.
        jpeg(StorageRouter.fileFor(true, path), false);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("EXTRA_KEY_USE_INTERNAL", path));
        AttachmentImage img = attached(activity, "image");
        assertEquals(path, img.getFilename());
        // 8 is the request id that the page's callback is answered with.
        bridge(activity).getAttachments(8, survey.getId());
        until(() -> web(activity).getLastEvaluatedJavascript().contains(img.getId()));
        assertTrue(web(activity).getLastEvaluatedJavascript().contains(img.getId()));
    }

    /** A picked image is copied into the survey under a free name; the page reads its GPS position from the EXIF data. */
    @Test
    public void pickedImageWithExif() throws Exception {
        SurveyActivity activity = open(false).get();
        // An existing attachment named q4_shop already holds the base name, so the picked shop.jpg
        // becomes q4_shop_1.jpg.
        bridge(activity).setAttachmentKeysJSON("{\"a1\":{\"id\":\"a1\",\"originalName\":\"q4_shop\"}}"); // a name without extension
        String id = pick(activity, "shop.jpg", true);
        assertEquals("q4_shop_1.jpg", attached(activity, "image").getOriginalName());
        bridge(activity).fetchAttachmentsExifData(id, "onExif(\"%s\")");
        until(() -> web(activity).getLastEvaluatedJavascript().startsWith("onExif"));
        String exifScript = URLDecoder.decode(web(activity).getLastEvaluatedJavascript(), "UTF-8");
        // 52°30' becomes 52.5 and 13°24'36" becomes 13.41.
        assertTrue(exifScript, exifScript.contains("{\"lat\":52.5,\"lon\":13.41"));
    }

    /** Recording offers the app's own recorder (AudioHandler) writing into the survey's folder; closed while recording,
     *  it lets the microphone go. The page reads the recording's metadata as JSON. */
    @Test
    public void audioRecorded() throws Exception {
        SurveyActivity activity = open(false).get();
        attach(activity, "allowRecordingAudio");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Recording audio opens a chooser whose first initial intent is the app's AudioHandler.
        Intent recorder = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.cylara.mobiaudit.audio.AudioHandler", recorder.getComponent().getClassName());
        // RECORD_AUDIO is granted before the handler starts recording.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ActivityController<AudioHandler> handler = Robolectric.buildActivity(AudioHandler.class, recorder).setup();
        handler.get().findViewById(R.id.audioStart).performClick();
        // The private recorder field is read before the activity is torn down.
        MediaRecorder microphone = ReflectionHelpers.getField(handler.get(), "recorder");
        // Pausing, stopping and destroying the activity while it records must leave the
        // MediaRecorder released.
        handler.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());

        String path = recorder.getStringExtra("EXTRA_KEY_USE_INTERNAL");
        StorageRouter.fileFor(true, path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(StorageRouter.fileFor(true, path))) {
            // 64 bytes are written so that the size in the metadata can be checked.
            out.write(new byte[64]);
        }
        // The result carries the path and a length of 00:03.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("EXTRA_KEY_USE_INTERNAL", path).putExtra("length", "00:03"));
        AttachmentImage img = attached(activity, "audio");
        assertEquals(path, img.getFilename());
        // getAudioMeta reports the file size as "64".
        assertEquals("64", new JSONObject(bridge(activity).getAudioMeta(img.getId())).getString("size"));
    }

    /** The attachment type chooser, recreated by the system, closes; the survey goes on. */
    @Test
    public void typeChooserRecreated() throws Exception {
        ActivityController<SurveyActivity> run = open(false);
        // Without settings, a type chooser fragment tagged FileChooser appears.
        bridge(run.get()).captureAttachmentWithName(ATTACHED, "onAttachFailed('q4','%s')", "q4", "q4_%ORIGINALFILENAME%");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(run.get().getSupportFragmentManager().findFragmentByTag("FileChooser"));
        // After recreate rebuilds the activity, the chooser must not come back.
        run.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, run.get().getSupportFragmentManager().findFragmentByTag("FileChooser"));
    }

    /** A picked audio file is copied into the survey. */
    @Test
    public void audioPicked() throws Exception {
        SurveyActivity activity = open(false).get();
        attach(activity, "allowPickingAudio");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picked = new File(activity.getCacheDir(), "voice.m4a");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[64]);
        }
        // The name follows the template q4_%ORIGINALFILENAME%, so voice.m4a yields a name starting
        // q4_voice.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        assertTrue(attached(activity, "audio").getOriginalName().startsWith("q4_voice"));
    }

    /** The app's own recorder films into the survey's folder; the page plays the video in the player. */
    @Test
    public void videoRecordedAndPlayed() throws Exception {
        SurveyActivity activity = open(false).get();
        attach(activity, "allowRecordingVideo");
        Intent recorder = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A single allowed type starts VideoRecorder directly.
        assertEquals(VideoRecorder.class.getName(), recorder.getComponent().getClassName());
        String path = recorder.getStringExtra("EXTRA_KEY_USE_INTERNAL");
        StorageRouter.fileFor(true, path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(StorageRouter.fileFor(true, path))) {
            out.write(new byte[64]);
        }
        shadowOf(activity).receiveResult(recorder, Activity.RESULT_OK, new Intent().putExtra("EXTRA_KEY_USE_INTERNAL", path));
        assertEquals(path, attached(activity, "video").getFilename());
        String file = StorageRouter.fileFor(true, path).getPath();
        // playVideo takes JSON with filePath and callback, and starts VideoPlayerActivity with
        // that path.
        bridge(activity).playVideo("{\"filePath\":\"" + file + "\",\"callback\":\"onPlayed()\"}");
        Intent player = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(file, player.getStringExtra("filePath"));
        // Building the player with that intent checks that it can start from it.
        Robolectric.buildActivity(VideoPlayerActivity.class, player).setup();
        shadowOf(activity).receiveResult(player, Activity.RESULT_CANCELED, null); // the player ended without a result
    }

    @Test
    public void barcodeFromBothScanners() {
        SurveyActivity activity = open(false).get();
        // Scanner "1" picks ZxingScannerActivity, and "0" picks SimpleScannerActivity.
        bridge(activity).setDefaultScanner("1");
        bridge(activity).scanBarcode("setAnswer('q7','%s')");
        Intent zxing = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ZxingScannerActivity.class.getName(), zxing.getComponent().getClassName());
        // The scanned text fills the callback's %s.
        shadowOf(activity).receiveResult(zxing, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertEquals("setAnswer('q7','4006381333931')", web(activity).getLastEvaluatedJavascript());
        bridge(activity).setDefaultScanner("0");
        bridge(activity).scanBarcode("setAnswer('q7','%s')");
        assertEquals(SimpleScannerActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void longTextThroughTheTextBox() {
        SurveyActivity activity = open(false).get();
        bridge(activity).textBox("draft", "Remarks", "onTextBox('q1','%s')", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent box = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextBoxActivity.class.getName(), box.getComponent().getClassName());
        shadowOf(activity).receiveResult(box, Activity.RESULT_CANCELED, null); // closed without a result: the page waits on
        shadowOf(activity).receiveResult(box, Activity.RESULT_OK, new Intent("RESULT_ACTION").putExtra("EXTRAKEY_VALUE", "A long remark"));
        // The script fetches the text back through MobiAudit.getCommentReturnValue() rather than
        // embedding it.
        assertEquals("onTextBox('q1',MobiAudit.getCommentReturnValue())", web(activity).getLastEvaluatedJavascript());
        assertEquals("A long remark", bridge(activity).getCommentReturnValue());
    }

    @Test
    public void dateAndTimePicked() {
        ActivityController<SurveyActivity> run = open(false);
        SurveyActivity activity = run.get();
        // onDateSet is called directly in place of the dialog, and the values reach the %d slots
        // unchanged.
        bridge(activity).showDatePicker("onDate('q8',%d,%d,%d)", 2024, 4, 17);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onDateSet(null, 2024, 4, 17);
        assertEquals("onDate('q8',2024,4,17)", web(activity).getLastEvaluatedJavascript());
        bridge(activity).showTimePicker("onTime('q9',%d,%d)", 9, 30);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onTimeSet(null, 9, 5);
        assertEquals("onTime('q9',9,5)", web(activity).getLastEvaluatedJavascript());

        // the screen recreated while a picker shows (a change of the device's settings): the picker's Cancel reaches the page
        bridge(activity).showTimePicker("onTime('q9',%d,%d)", 9, 30);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is recreated while the time picker shows, and the fragment tagged
        // timePicker must survive with its dialog.
        activity = run.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel sends hour 999999 and minute 0 into the callback.
        assertEquals("onTime('q9',999999,0)", web(activity).getLastEvaluatedJavascript());
    }

    /** Paused in the background: the heartbeat service starts, and stops again on resume. */
    @Test
    public void heartbeatWhilePaused() {
        ActivityController<SurveyActivity> run = open(false);
        // Pausing starts HeartBeatService and runs the page's onSurveyActivityPause only if it is
        // defined.
        run.pause();
        Intent started = shadowOf(run.get()).getNextStartedService();
        assertEquals(HeartBeatService.class.getName(), started.getComponent().getClassName());
        assertEquals("if (onSurveyActivityPause) { onSurveyActivityPause(); }", web(run.get()).getLastEvaluatedJavascript());
        run.resume();
        // Resuming stops the same service.
        assertEquals(HeartBeatService.class.getName(), shadowOf(run.get()).getNextStoppedService().getComponent().getClassName());
    }

    /** The volume-key callback is run as script, not loaded as a page address. */
    @Test
    public void volumeKeyRunsTheCallback() {
        SurveyActivity activity = open(false).get();
        bridge(activity).setOnVolumeKeyCallback("nextQuestion()");
        // onKeyDown returns true, consuming the key, and the callback is loaded with the
        // javascript: prefix.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals("javascript:nextQuestion()", web(activity).getLastLoadedUrl());
    }

    /** Another survey opened from the page: the launcher gets its id with result 4466. */
    @Test
    public void opensAnotherSurvey() {
        SurveyActivity activity = open(false).get();
        bridge(activity).openSurvey("5002", "param", false);
        // The result and the finish are processed only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4466, shadowOf(activity).getResultCode());
        assertEquals("5002", shadowOf(activity).getResultIntent().getStringExtra("open_survey_id"));
        assertTrue(activity.isFinishing());
    }
}
