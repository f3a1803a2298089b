/*
 * Runs one capture at a time for the survey page. start builds the allowed capture intents,
 * launches one directly or through a chooser, and keeps the callbacks, question id and external
 * output path in fields. The activity result comes back through onImageResult or onVideoResult,
 * which copy the file into app storage when needed and pass it to store. store writes metadata,
 * adds the file to the survey's attachment map and raises the image count. Success and failure
 * reach the page by formatting the stored JavaScript callbacks and evaluating them, while
 * saveState and restoreState carry the pending fields across recreation.
 */
package com.cylara.mobiaudit.survey;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.cylara.mobiaudit.MobiAuditSettings;
import com.cylara.mobiaudit.cameraActivity.CameraActivity;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.videoRecorder.VideoRecorder;

import app.i18n.LocalizationManager;
import app.storage.StorageRouter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import fileio.FileCopier;
import intents.IntentHelper;

/**
 * Image and video attachments: starts the in-app camera / video recorder, third-party capture apps
 * or a picker, as the capture settings allow, stores the result as an attachment of the survey and
 * calls the page back.
 */
public class SurveyMediaCapture {

  /** Request codes of image and video capture. */
  static final int REQUEST_CODE_IMAGE = 7885;
  /**
   * Results that come back with these codes have to be routed to onImageResult and onVideoResult.
   */
  static final int REQUEST_CODE_VIDEO = 7886;

  /** The activity. */
  public SurveyActivity activity;

  /** Checker of the attachment file names. */
  private InvalidFilenameChecker filenameChecker;

  /** Capture settings of the current question. */
  private CaptureAttachmentSettings captureSettings;

  /** Attachment name template, %ORIGINALFILENAME% is replaced by the file's own name. */
  private String attachmentName;

  /** Callbacks and question of the running capture. */
  private String successCallback;
  private String failCallback;
  private String qid;

  /** File a third-party capture app writes to. */
  private String externalPath;

  /**
   * Per-instance switch for the image picker; it is ANDed with the settings' own allowPickingImage
   * and never affects video.
   */
  private boolean allowPickingImage = true;

  public SurveyMediaCapture(SurveyActivity surveyActivity, InvalidFilenameChecker invalidFilenameChecker) {
    activity = surveyActivity;
    filenameChecker = invalidFilenameChecker;
  }

  /**
   * A new file in the public pictures (type 1) or movies (type 2) folder.
   */
  public static File getOutputFile(int type) {
    // Any type other than 1 falls through to the movies folder.
    String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    if (type == 1) {
      return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_" + stamp + ".jpg");
    }
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VID_" + stamp + ".mp4");
  }

  public void startImageCapture(String success, String failure, String qidAttached, int maxDisplaySize, int maxImageSize) {
    start(success, failure, qidAttached, true);
  }

  public void startVideoCapture(String success, String failure, String qidAttached) {
    start(success, failure, qidAttached, false);
  }

  /**
   * Treats a null Boolean setting as false instead of unboxing it, which would throw
   * NullPointerException.
   */
  private static boolean on(Boolean value) {
    return value != null && value;
  }

  private void start(String success, String failure, String qidAttached, boolean image) {
    // Callbacks are stored before anything can fail, so notifyFailure below already reports to
    // this request's fail callback.
    successCallback = success;
    failCallback = failure;
    qid = qidAttached;
    // Per-question settings win; without them the app-wide defaults apply.
    CaptureAttachmentSettings s = captureSettings != null ? captureSettings : MobiAuditSettings.DEFAULT_CAPTURE_SETTINGS;
    List<Intent> intents = new ArrayList<Intent>();
    // The in-app camera or recorder is handed this path in an extra; when the result carries that
    // extra back, onResult stores the path without copying.
    String internalPath = "/" + activity.profileId + "/" + activity.surveyId + "/" + UUID.randomUUID() + (image ? ".jpg" : ".mp4");
    if (on(image ? s.allowTakingPhoto : s.allowRecordingVideo)) {
      Intent own = new Intent(activity, image ? CameraActivity.class : VideoRecorder.class);
      own.putExtra("EXTRA_KEY_USE_INTERNAL", internalPath);
      intents.add(own);
    }
    // Third-party capture is skipped when captureToInternal is on, because those apps write to the
    // public external folders.
    if (on(image ? s.allow3rdPartyImageCapture : s.allow3rdPartyVideoRecorders) && !on(s.captureToInternal)) {
      File out = getOutputFile(image ? 1 : 2);
      // Kept in a field and in saved state because onResult falls back to this file when the
      // result carries no data.
      externalPath = out.getPath();
      Intent capture = new Intent(image ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
      IntentHelper.setOutputUri(capture, Uri.fromFile(out));
      IntentHelper.addToListWithOutput(intents, capture);
    }
    // For images, picking needs both the setting and the instance flag; for videos, only the
    // setting.
    if (image ? on(s.allowPickingImage) && allowPickingImage : on(s.allowPickingVideo)) {
      Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
      pick.addCategory(Intent.CATEGORY_OPENABLE);
      pick.setType(image ? "image/*" : "video/*");
      intents.add(pick);
    }
    // When nothing is allowed, the fail callback fires at once and no activity starts.
    if (intents.isEmpty()) {
      notifyFailure("no capture method allowed");
      return;
    }
    // With one intent it is launched directly; with several, the last one in the list becomes the
    // chooser's main intent and the rest become initial intents.
    Intent chooser = intents.get(0);
    if (intents.size() > 1) {
      String title = LocalizationManager.getInstance().getStringOrFallback(image ? "R.string.title_getimage_select_source" : "R.string.title_attachment_type");
      chooser = Intent.createChooser(intents.remove(intents.size() - 1), title);
      chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
    }
    activity.startActivityForResult(chooser, image ? REQUEST_CODE_IMAGE : REQUEST_CODE_VIDEO);
  }

  public void onImageResult(int resultCode, Intent data) {
    onResult(resultCode, data, "image");
  }

  public void onVideoResult(int resultCode, Intent data) {
    onResult(resultCode, data, "video");
  }

  private void onResult(int resultCode, Intent data, String type) {
    // A non-OK result reports the error extra when the capture activity sent one, and otherwise
    // "user cancel".
    if (resultCode != Activity.RESULT_OK) {
      String error = data != null ? data.getStringExtra("RESULT_EXTRA_ERROR") : null;
      notifyFailure(error != null ? error : "user cancel");
      return;
    }
    String attachmentId = null;
    try {
      // Three sources, checked in order: the in-app capture's internal path, a content URI from a
      // picker or capture app, and finally the file a third-party app was told to write.
      if (data != null && data.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
        attachmentId = store(data.getStringExtra("EXTRA_KEY_USE_INTERNAL"), null, type);
      } else if (data != null && data.getData() != null) {
        Uri uri = data.getData();
        String ext = "image".equals(type) ? ".jpg" : ".mp4";
        String path = "/" + activity.profileId + "/" + activity.surveyId + "/" + UUID.randomUUID() + ext;
        // The content is copied into app storage under a fresh UUID path; the extension comes from
        // the type, not from the content.
        FileCopier.copyStreamToFile(activity.getContentResolver().openInputStream(uri), StorageRouter.fileFor(true, path));
        String name = uri.getLastPathSegment();
        // Uses the URI's last segment as the name when its first dot comes after the first
        // character; otherwise the type's extension is appended, so "1234" becomes "1234.jpg".
        attachmentId = store(path, name != null && name.indexOf('.') > 0 ? name : name + ext, type);
      } else if (externalPath != null && new File(externalPath).exists()) {
        // The copy keeps the external file's extension, taken from its last dot.
        String path = "/" + activity.profileId + "/" + activity.surveyId + "/" + UUID.randomUUID() + externalPath.substring(externalPath.lastIndexOf('.'));
        FileCopier.copyFile(new File(externalPath), StorageRouter.fileFor(true, path));
        attachmentId = store(path, new File(externalPath).getName(), type);
      } else {
        notifyFailure("no " + type + " selected");
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      notifyFailure("something strange happened");
      return;
    }
    // Null means store already reported a failure, such as an empty file, so no success callback
    // follows.
    if (attachmentId != null) {
      // successCallback is a format string that receives the attachment id and then the type as
      // arguments.
      activity.evaluateScript(String.format(Locale.US, successCallback, attachmentId, type));
    }
  }

  /**
   * Records the file (a path in app storage) as an attachment of the survey.
   */
  private String store(String path, String originalName, String type) throws IOException {
    // The path is relative to app storage, and the same path is kept as the attachment's filename.
    File file = StorageRouter.fileFor(true, path);
    // Refuses empty files; File.length also returns 0 for a missing file.
    if (file.length() < 1) {
      notifyFailure("Empty file.");
      return null;
    }
    String fileName = originalName != null ? originalName : file.getName();
    // The extension starts at the last dot and is empty when there is none, so "photo.v2.jpg"
    // gives ".jpg".
    String ext = fileName.indexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.')) : "";
    String name = fileName;
    if (attachmentName != null) {
      // Example: template "Shelf %ORIGINALFILENAME%" and file "IMG_1.jpg" give "Shelf IMG_1"; a
      // free name is then chosen and checked, and the extension is appended afterwards.
      name = attachmentName.replace("%ORIGINALFILENAME%", fileName.substring(0, fileName.length() - ext.length()));
      name = MobiAuditJSStuff.getFirstFreeAttachmentName(name, activity.profileId, activity.surveyId);
      filenameChecker.checkFilename(name);
      name += ext;
    } else {
      // Without a template, the name is checked together with its extension.
      filenameChecker.checkFilename(name);
    }
    String attachmentId = UUID.randomUUID().toString();
    // The metadata is stored beside the file as <attachmentId>meta.txt in the survey folder.
    String metaDataPath = "/" + activity.profileId + "/" + activity.surveyId + "/" + attachmentId + "meta.txt";
    StorageRouter.writeString(true, metaDataPath, activity.audioAttachmentHandler.buildMetadataJson(file.getPath(), file.length(), name), false);
    Survey s = InboxManager.getInstance().getInbox(activity.profileId).getSurveyById(activity.surveyId);
    s.setHasAttachments(true);
    // Load, add, save: the survey's whole attachment map is read and written back with the new
    // entry.
    HashMap<String, AttachmentImage> atts = AttachmentStore.getInstance().loadAttachments(activity.profileId, activity.surveyId);
    AttachmentImage img = new AttachmentImage();
    img.setFileSizeInBytes(file.length());
    img.setOriginalName(name);
    img.setDeleted(false);
    img.setInternalFile(true);
    img.setMataFilePath(metaDataPath);
    img.setFilename(path);
    img.setId(attachmentId);
    img.setQid(qid);
    img.setType(type);
    img.setSynced(false);
    atts.put(attachmentId, img);
    AttachmentStore.getInstance().saveAttachmentsMap(activity.profileId, activity.surveyId, atts);
    // Raised for every stored type, videos included.
    s.addToImageCount(1);
    return attachmentId;
  }

  /**
   * Without a fail callback the message is dropped; otherwise the message fills the callback's
   * format argument.
   */
  private void notifyFailure(String msg) {
    if (failCallback != null) {
      activity.evaluateScript(String.format(Locale.US, failCallback, msg));
    }
  }

  /**
   * Only the pending request is saved; captureSettings and allowPickingImage are not included.
   */
  public void saveState(Bundle out) {
    out.putString("capture.success", successCallback);
    out.putString("capture.fail", failCallback);
    out.putString("capture.qid", qid);
    out.putString("capture.externalPath", externalPath);
    out.putString("capture.attachmentName", attachmentName);
  }

  public void restoreState(Bundle in) {
    successCallback = in.getString("capture.success");
    failCallback = in.getString("capture.fail");
    qid = in.getString("capture.qid");
    externalPath = in.getString("capture.externalPath");
    attachmentName = in.getString("capture.attachmentName");
  }

  /**
   * Replaces the activity that all storage paths and script callbacks go through.
   */
  public void setActivity(SurveyActivity surveyActivity) {
    this.activity = surveyActivity;
  }

  public void setAllowPickingImage(boolean allow) {
    this.allowPickingImage = allow;
  }

  public void setAttachmentName(String name) {
    this.attachmentName = name;
  }

  public void setCaptureSettings(CaptureAttachmentSettings settings) {
    this.captureSettings = settings;
  }
}
