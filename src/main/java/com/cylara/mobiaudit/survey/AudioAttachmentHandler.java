package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxManager;

import app.i18n.LocalizationManager;
import app.storage.FileUtils;
import app.storage.InternalFiles;
import app.storage.StorageRouter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import intents.IntentHelper;
import fileio.FileCopier;

/**
 * Audio attachment handler.
 */
public class AudioAttachmentHandler {

  /** Fragment tag for the source type dialog. */
  private static final String TAG = "AudioAttachmentHandler";

  /** Media type of audio output files. */
  public static final int MEDIA_TYPE_AUDIO = 9;

  /** Request code for the audio import activity. */
  static final int REQUEST_CODE_IMPORT_AUDIO = 8667;

  /** The activity. */
  public SurveyActivity activity;

  /** Checker of the attachment file names. */
  private InvalidFilenameChecker filenameChecker; 

  /**
   * Attachment settings.
   */
  private CaptureAttachmentSettings attachmentSettings;

  /**
   * Save file name template.
   */
  private String fileNameTemplate;

  /**
   * Script to call on failure.
   */
  String failCallback;

  /**
   * Script to call on success.
   */
  String successCallback;
  
  /**
   * Qid which this audio clip relates to.
   */
  String qid;
  
  /** Temp output uri. */
  private Uri tempUri;

  /**
   * Duration of the sound clip.
   */
  String duration;
  
  /** Formatter for audio file dates. */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

  /** Default constructor. */
  public AudioAttachmentHandler() {
    filenameChecker = null;
  }

  /**
   * Constructor.
   * 
   * @param surveyActivity
   * @param invalidFilenameChecker
   */
  public AudioAttachmentHandler(SurveyActivity surveyActivity, InvalidFilenameChecker invalidFilenameChecker) {
    activity = surveyActivity;
    filenameChecker = invalidFilenameChecker;
  }

  /**
   * Create file name for a new audio file.
   * 
   * @return The new file name.
   */
  private static String createAudioFileName() {
    // The name has one-second resolution, e.g. AUDIO_yyyyMMdd_HHmmss.mp4, so two names made within
    // the same second are identical.
    String result = "AUDIO_" + dateFormat.format(new Date()) + ".mp4";
    return result;
  }

  /**
   * Translate helper.
   * @param key
   * @return translation.
   */
  private String translate(String key) {
    return LocalizationManager.getInstance().getStringOrFallback(key );
  }
  
  /**
   * Create android instance for a new audio file.
   * 
   * @param type File type.
   * @return The new File.
   */
  private static File getOutputFile(int type) {
    // Files go to the shared public ringtones folder. Any type other than MEDIA_TYPE_AUDIO yields
    // null.
    File publicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
    if (type == MEDIA_TYPE_AUDIO) {
      return new File(publicFolder.getPath() + File.separator + createAudioFileName());
    } else {
      return null;
    }
  }

  /**
   * Create Uri for audio file.
   * 
   * @param type Of file.
   * @return The new Uri.
   */
  public static Uri getOutputUri(int type) {
    // Callers pass MEDIA_TYPE_AUDIO, the only type that produces a file here.
    return Uri.fromFile(getOutputFile(type));
  }

  /**
   * Resolve the file name to use for a new file recording.
   * 
   * @param fullFilePath Full path.
   * @return The final file name to use.
   */
  private String resolveAttachmentName(String fullFilePath) {
    // Get the file name from the full path.
    String originalFileName;
    String filename;

    // With a template, %ORIGINALFILENAME% becomes the base name without its extension. For
    // example, "/x/AUDIO_1.mp4" with "Q5_%ORIGINALFILENAME%" gives "Q5_AUDIO_1", then a free name,
    // then ".mp4" is appended.
    if (fileNameTemplate != null) {
      if (fileNameTemplate.indexOf("%ORIGINALFILENAME%") >= 0) {
        originalFileName = fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1);
        // The file name must contain a dot; lastIndexOf returns -1 otherwise and substring throws.
        originalFileName = originalFileName.substring(0, originalFileName.lastIndexOf("."));
        filename = fileNameTemplate.replace("%ORIGINALFILENAME%", originalFileName);
      } else {
        filename = fileNameTemplate;
      }
      // Now find the first non-taken file name.
      filename = MobiAuditJSStuff.getFirstFreeAttachmentName(filename, activity.profileId, activity.surveyId);
      // The name is checked before the extension is added.
      filenameChecker.checkFilename(filename);
      // The extension keeps its leading dot and comes from the full path, not from the template.
      String extension = fullFilePath.substring(fullFilePath.lastIndexOf("."));
      filename += extension;
    } else {
      // Use the file name from the path.
      filename = fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1);
      filenameChecker.checkFilename(filename);
    }
    return filename;
  }

  /**
   * Helper - build chooser intent from 1 or more initial intents. 
   * If only one intent in list - will choose that intent by default.
   * @param intentlist Initial intents.
   * @param title Title for choose.
   * @return New intent with options.
   */
  private Intent buildChooserIntent(List<Intent> intentlist, String title) {
    // A single intent is returned as it is, with no chooser around it. Otherwise the first intent
    // is the chooser target and the rest become initial intents. The list must not be empty.
    Intent chooser = null;
    if (intentlist.size() == 1) {
      chooser = intentlist.get(0);
      return chooser;
    }
    chooser = Intent.createChooser(intentlist.get(0), title);
    List<Intent> intents = intentlist.subList(1, intentlist.size());
    Parcelable []pIntents = intents.toArray(new Parcelable[0]);
    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, pIntents);
    return chooser;
  }
  
  /**
   * Notify failure.
   * @param msg
   */
  void notifyFailure(String msg) {
    // failCallback is a format string taking the message as its one argument. Locale.US keeps
    // formatting independent of the device locale.
    if (failCallback != null) {
      activity.evaluateScript(String.format(Locale.US, failCallback, msg));
    }
    
  }

  /**
   * Import new audio attachment and update json.
   * @param data Activity result.
   * @return attachment id.
   */
  public String importAudio(Intent data) {
    String filePath = null;
    String fileName = null;
    boolean useInternal = false;
    boolean copyRequired = false;
    
    // Null data means the recorder wrote to tempUri without returning an intent. If tempUri is
    // unset, a new timestamped uri is made.
    if (data == null) {
      // Audio captured to the temp uri.
      if (tempUri == null) {
        tempUri = getOutputUri(MEDIA_TYPE_AUDIO);
      }
      filePath = tempUri.getPath();
    } else if (data.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
      // Audio captured to app directory.
      filePath = data.getStringExtra("EXTRA_KEY_USE_INTERNAL");
      useInternal = true;
    } else {
      
      Uri audioUri = data.getData();
      if (audioUri != null ) {
        Cursor cursor = activity.getContentResolver().query(audioUri, null, null, null, null);
        if (cursor != null) {
          // Only the first row of the result is read.
          cursor.moveToFirst();                
          // DATA gives a filesystem path that is copied directly. Providers that only offer
          // DISPLAY_NAME are read through the content uri and copied, and the display name becomes
          // the attachment name.
          if (cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA) > -1) {
            filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
          } else if (cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME) > -1) {
            // Use the uri as the path so it can be opened as an input stream.
            filePath = audioUri.toString();
            fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
            copyRequired = true;
          }
          cursor.close();
        } else {
          // Without a cursor the uri's own path is used as the file path.
          filePath = audioUri.getPath();          
        }
      } else {
        // With no data uri, the result falls back to the capture uri.
        filePath = tempUri.getPath(); 
      }
    }
    
    String attachmentId = null;
    String error = null;
    // Any exception while storing becomes a generic failure, and the id returned is null.
    if (filePath != null) {
      try {
        attachmentId = storeAudioAttachment(filePath, useInternal, copyRequired , fileName);
      } catch (Exception e) {
        error = "something strange happened";
        e.printStackTrace();          
      }
    } else {
      error = "no audio selected";
    }
    if (error != null) {
      notifyFailure(error);
      attachmentId = null;
    }
    // This is also null when the stored file was empty; storeAudioAttachment has already sent the
    // failure in that case.
    return attachmentId;
  }
  
  /**
   * Build meta data.
   * @param filePath File path.
   * @param fileSize File size.
   * @param fileName File name.
   * @return json meta data.
   */
  @SuppressLint("NewApi")
  public String buildMetadataJson(String filePath, long fileSize, String fileName) {
    // duration is only overwritten when the file carries a duration. Otherwise it keeps the value
    // set in onActivityResult. On a fresh handler it stays null and is written as the text null.
    String result = "{}";
    boolean success;
    success = false;
    try {
      MediaMetadataRetriever mdr = new MediaMetadataRetriever();
      
      mdr.setDataSource(filePath);
      String value = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      if (value != null) {
        duration = value;
      }
      value = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      if (value == null) {
        value = filePath.substring(filePath.lastIndexOf("/") + 1);
      }
      String title = value;
      value = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
      if (value == null) {
        // With no date in the metadata, the current time is used in "dd/MM/yyyy HH:mm:ss" format.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        value = sdf.format(cal.getTime());
      }
      
      String date = value;
      value = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
      String mime = value;
      // An explicit fileName overrides both the extracted title and the path fallback.
      if (fileName != null) {
        title = fileName;
      }
      result = "{"
          + "\"date\": \"" + date + "\","
          + "\"duration\": \"" + duration + "\","
          + "\"mimetype\": \"" + mime + "\","
          + "\"title\": \"" + title + "\","
          + "\"size\": \"" + fileSize + "\""
          + "}";
      success = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    // The fallback JSON has no mimetype. Its title keeps the leading slash, e.g. "/a/b.mp4" gives
    // "/b.mp4".
    if (! success) {
      Calendar cal = Calendar.getInstance();
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
      String date = sdf.format(cal.getTime());
      String name = filePath.substring(filePath.lastIndexOf("/"));
      String title = name;
      if (fileName != null) {
        title = fileName;
      }
      result = "{"
          + "\"date\": \"" + date + "\","
          + "\"duration\": \"" + duration + "\","
          + "\"title\": \"" + title + "\","
          + "\"size\": \"" + fileSize + "\""
          + "}";
    }
    return result;
  }


  /**
   * Load the meta data for the attachment.
   * @param attachmentId Attachment id.
   * @return Meta Json.
   */
  public String loadMetadata(String attachmentId) {
    String result = null;
    
    HashMap<String, AttachmentImage> atts = AttachmentStore.getInstance().loadAttachments(activity.profileId, activity.surveyId);
    AttachmentImage img = atts.get(attachmentId);
  
    String metaFile;
    
    // Records with a meta path use it directly. Otherwise the meta name is derived from the
    // attachment file name.
    if (img.getMataFilePath() != null) {
      metaFile = StorageRouter.readString(img.isInternalFile(), img.getMataFilePath());
    } else {
      // For example, "p1/s9/abc.txt" becomes "p1/s9/abcmeta.txt" under the storage root.
      metaFile = FileUtils.readFileText(MobiAuditBaseApplication.getStorageRoot() + img.getFilename().replace(".txt", "meta.txt"));
    }
    if (metaFile != null) {
      result = metaFile;
    }
    if (result == null) {
      // "{}" is returned when no metadata is found.
      result = "{}";      
    }
    return result;
  }
  
  /**
   * Launch audio capture / selection.
   * @param success Javascript callback for success, format args: path, type (attachmentId).
   * @param failure Javascript callback for failure, format arg: error text.
   * @param qidAttached String Id to which the audio attachment will be added.
   */
  void launchAudioCapture(String success, String failure, String qidAttached) {
    // Each launch resets the capture uri and callbacks. The success format takes the attachment id
    // and the type "audio".
    this.tempUri = null;
    this.failCallback = failure;
    this.successCallback = success;
    this.qid = qidAttached;
    
    Intent pickAudio = new Intent();
    pickAudio.setAction(Intent.ACTION_PICK);
    pickAudio.setType("vnd.android.cursor.dir/audio");
    pickAudio.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    Intent openDocument = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    openDocument.addCategory(Intent.CATEGORY_OPENABLE);
    openDocument.setType("audio/*");
    

    Intent recordAudioExternal = new Intent();
    recordAudioExternal.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    tempUri = getOutputUri(MEDIA_TYPE_AUDIO);
    IntentHelper.setOutputUri(recordAudioExternal, tempUri);

    // Intent for the app's own audio recorder.
    Intent recordAudioInternal = new Intent();
    recordAudioInternal.setComponent(new ComponentName(MobiAuditBaseApplication.getAppContext().getPackageName(), "com.cylara.mobiaudit.audio.AudioHandler"));
    recordAudioInternal.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    
    // Basic stuff: internal audio capture vs external record vs external pick     
    int sdkInt = Build.VERSION.SDK_INT;    
    
    // This writes into the shared settings object, so the flag stays set for later launches.
    if (sdkInt >= Build.VERSION_CODES.R) {
      // From Android 11 on, always capture to the app directory.
      attachmentSettings.captureToInternal = true;
    }
    
    if (attachmentSettings.captureToInternal) {
      // The relative path is "/profileId/surveyId/AUDIO_….mp4" under the files directory.
      // importAudio reads the same key from the result.
      recordAudioInternal.putExtra("EXTRA_KEY_USE_INTERNAL", "/" + activity.profileId + "/" + activity.surveyId + "/" + createAudioFileName());
    } else {
      // Uri to save the audio.
      tempUri = getOutputUri(MEDIA_TYPE_AUDIO);
      recordAudioInternal.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
    }
    
    // Below Android 6 the internal recorder is the default choice.
    Intent fakeIntent = recordAudioInternal;
    List<Intent> intentSources = new ArrayList<Intent>();
    List<Intent> pickMethods= new ArrayList<Intent>();
    
    // Do we allow external recordings, or just our own
    if (attachmentSettings.allow3rdPartyAudioRecorders) {
      // 3rd party audio recorders.
      IntentHelper.addToList(intentSources, recordAudioExternal);
    }
    
    // From Android 6 the internal recorder is an initial intent. The target becomes a separate
    // component, so the recorder is listed only once.
    if (sdkInt >= Build.VERSION_CODES.M) {
      intentSources.add(recordAudioInternal);
      fakeIntent = new Intent();
      fakeIntent.setComponent(new ComponentName(MobiAuditBaseApplication.getAppContext().getPackageName(), "com.cylara.mobiaudit.fake.intent"));
      fakeIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }
    Intent chooser = pickAudio;
    
    // Do we allow recordings, or just picking
    if (attachmentSettings.allowRecordingAudio) {
      if (attachmentSettings.allowPickingAudio) {
        if (sdkInt >= Build.VERSION_CODES.KITKAT) {          
          if (sdkInt   < Build.VERSION_CODES.M) {
            // Add the default internal intent, unless on a newer android which offers it as a choice option.
            intentSources.add(fakeIntent);
          }
        } else {
          // ACTION_OPEN_DOCUMENT needs API 19, so below KitKat the internal recorder takes its
          // place.
          openDocument = fakeIntent;
        }   
        IntentHelper.addToList(pickMethods, pickAudio);
        
        int totalIntents = intentSources.size() + pickMethods.size();
        // The two-step dialog appears only on Android 10 and later, and only with at least three
        // options. The chooser is then started from the click, not at the end.
        if ((sdkInt >= Build.VERSION_CODES.Q) && (totalIntents >= 3)) {
          // Let the user choose between recording and picking first.
          final Intent sourceChooser = Intent.createChooser(openDocument, translate("R.string.title_getaudio_select_source"));
          // This allows us to dismiss on click.
          final SourceTypeDialog df = new SourceTypeDialog();
          df.setShowIcons(true);
          df.setClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
              switch (v.getId()) {
                case R.id.choose1Layout:
                  {
                    // On Android 10 exactly, only the recording intents are offered, which relies
                    // on intentSources being non-empty.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                      // On Android 10 use a chooser built from the recording intents only.
                      Intent choose = buildChooserIntent(intentSources, translate("R.string.title_getaudio_select_source"));
                      activity.startActivityForResult((choose), REQUEST_CODE_IMPORT_AUDIO);
                    } else {
                      // The last recording intent replaces openDocument as the chooser target, and
                      // the rest become initial intents. This removes it from intentSources.
                      Intent extraIntent = intentSources.remove(intentSources.size() - 1);
                      sourceChooser.putExtra(Intent.EXTRA_INTENT, extraIntent);
                      sourceChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentSources.toArray(new Parcelable[0]));
                      activity.startActivityForResult((sourceChooser), REQUEST_CODE_IMPORT_AUDIO);
                    }                     
                  }
                  break;
                case R.id.choose2Layout:
                  {
                    // Picking keeps openDocument as the target and adds the resolved pick
                    // activities.
                    sourceChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, pickMethods.toArray(new Parcelable[0]));
                    activity.startActivityForResult((sourceChooser), REQUEST_CODE_IMPORT_AUDIO);
                  }
                  break;
                default:
                  // Clicks on other views leave the dialog open.
                  return;
              }            
              df.dismiss();
            }
          
          });
          df.show(activity.getSupportFragmentManager(), TAG);
          return;
        }
        fakeIntent = openDocument;
      }
      // Offer the recording and picking intents as initial intents.
      intentSources.addAll(pickMethods);
      chooser = Intent.createChooser(fakeIntent, translate("R.string.title_getaudio_select_source"));
      Parcelable []pIntents = intentSources.toArray(new Parcelable[0]);
      chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, pIntents);
    } else {
      // Pick intent for kitkat or afterwards.
      if (sdkInt >= Build.VERSION_CODES.KITKAT) { 
        List<Intent> intentList = new  ArrayList<Intent>();
        IntentHelper.addToList(intentList, pickAudio);

        chooser = Intent.createChooser(openDocument, translate("R.string.title_getaudio_select_source"));
        Parcelable []pIntents = intentList.toArray(new Parcelable[0]);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, pIntents);
      }
    }

    activity.startActivityForResult(chooser, REQUEST_CODE_IMPORT_AUDIO);
  }  

  /**
   * Import / store an audio attachment file.
   * 
   * @param filePath Full path of the file.
   * @param internalFile Is this a file in the app directory ?
   * @param copyRequired Does the file need copying from a content stream ?
   * @param attachmentName Name to be used.
   * 
   * @return The new attachment id.
   * @throws IOException On copy failure.
   */
  String storeAudioAttachment(String filePath, boolean internalFile, boolean copyRequired, String attachmentName) throws IOException {
    String result = null;
    // Stored file path; for files in the app directory this is the given relative path.
    String dstFilePath = filePath;
        
    if (internalFile) {
      // The relative path is resolved under the files directory. Paths that resolve outside it,
      // e.g. through "..", are rejected before anything is read.
      filePath = InternalFiles.getFilesDirPath() + filePath;
      if (!isInsideFolder(InternalFiles.getFilesDirPath(), filePath)) {
        throw new IOException("Recording path outside the app directory.");
      }
    }

    if (attachmentName == null) {
      attachmentName = resolveAttachmentName(filePath);
    }
    
    // Default the extension to mp3.
    if (attachmentName.indexOf('.') < 0) {
      attachmentName += ".mp3";    
    }
    
    // Record and init pointers to copy files to.
    String attachmentId = UUID.randomUUID().toString();
    if (! internalFile) {
      // Destination path in the app storage.
      dstFilePath = activity.profileId + "/" + activity.surveyId + "/" + attachmentId + ".txt";
    }

    // Move or save the original e.g. external storage to our storage.
    if (! internalFile) {
      StorageRouter.ensureDir(true, dstFilePath); 
      if (copyRequired) {            
        // Content uris are streamed into the copy. filePath then points at the copy, so size and
        // metadata are read locally.
        FileCopier.copyStreamToFile(activity.getContentResolver().openInputStream(Uri.parse(filePath)), StorageRouter.fileFor(true, dstFilePath));
        // Update the path so we can process it.
        filePath = StorageRouter.fileFor(true, dstFilePath).getPath();
      } else {
        
        File file = new File(filePath);
        FileCopier.copyFile(file, StorageRouter.fileFor(true, dstFilePath));
      }
    }
    // Get file size.
    long fileSize = FileUtils.getFileLength(filePath);

    // Check for an empty file.
    if (fileSize < 1) {
      notifyFailure("Empty file.");
    } else {                    
      // Create json meta data structure.
      String metaData = buildMetadataJson(filePath, fileSize, null);
  
      // Save metadata in file.
      String metaDataPath = "/" + activity.profileId + "/" + activity.surveyId + "/" + attachmentId + "meta.txt";
      StorageRouter.writeString(true, metaDataPath, metaData, false);
      
      // Load the survey.
      Survey s = InboxManager.getInstance().getInbox(activity.profileId).getSurveyById(activity.surveyId);
      
      s.setHasAttachments(true);
      // Generate an image attachment record for the survey.
      HashMap<String, AttachmentImage> atts = AttachmentStore.getInstance().loadAttachments(activity.profileId, activity.surveyId);
  
      // Add the attachment.
      AttachmentImage img = new AttachmentImage();
      img.setFileSizeInBytes(fileSize);
      img.setOriginalName(attachmentName);
      // Set it not deleted as default
      img.setDeleted(false);
      // Both copies and app-directory recordings live in app storage, so this is always true.
      img.setInternalFile(true);
      img.setMataFilePath(metaDataPath);
      img.setFilename(dstFilePath);
      img.setId(attachmentId);
      img.setQid(qid);
      img.setType("audio");
      img.setSynced(false);
      atts.put(attachmentId, img);
  
      // Update the attachment list map, write it back to the image store.
      AttachmentStore.getInstance().saveAttachmentsMap(activity.profileId, activity.surveyId, atts);
      
      // Update our cached count so we do not break the survey on save if attaching a file before the survey data is saved !
      s.addToImageCount(1);
      // The caller receives the id. It stays null when the file was empty.
      result = attachmentId;   
    }

    // Return the attachment *id* not the full path.
    return result;
  }

  /**
   * Check that a path resolves to a location inside a folder.
   * @param basePath Folder path.
   * @param fullPath Path to check.
   * @return True if the path lies inside the folder.
   * @throws IOException On path resolution failure.
   */
  private static boolean isInsideFolder(String basePath, String fullPath) throws IOException {
    // Canonical paths resolve ".." and symbolic links before the comparison.
    String base = new File(basePath).getCanonicalPath();
    String full = new File(fullPath).getCanonicalPath();
    // The trailing separator keeps "/data/files2/x" from matching the base "/data/files".
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return full.startsWith(prefix);
  }

  /**
   * Call back to the handler with the result of the activity. If successful, a new attachment will have been created.
   * @param resultCode User action.
   * @param result Activity result.
   */
  public void onActivityResult(int resultCode, Intent result) {

    if (resultCode == Activity.RESULT_OK) {
      // The internal recorder returns "length". "00:00" is the duration used when the file carries
      // none.
      CharSequence len = result != null ? result.getCharSequenceExtra("length") : null;
      if (len != null) {
        duration = len.toString();
      } else {
        duration = "00:00";
      }
      String attachmentId = importAudio(result);
      if (attachmentId != null) {
        // The success format takes two arguments: the attachment id and the type "audio".
        activity.evaluateScript(String.format(Locale.US, successCallback, attachmentId, "audio"));
      }
    } else {
      // Any result other than RESULT_OK, including a cancelled chooser, is reported as a user
      // cancel.
      notifyFailure("user cancel");
    }
  }

  // Setters.
  
  /**
   * Set surveyActivity.
   * @param surveyActivity.
   */
  public void setActivity(SurveyActivity surveyActivity) {
    this.activity = surveyActivity;
  }

  /**
   * Set qid file name template.
   * @param template Value.
   */
  public void setFileNameTemplate(String template) {
    this.fileNameTemplate = template;
  }
  
  /**
   * Set expected attachment profile.
   * @param attachmentSettings Capture requirements.
   */
  public void setAttachmentSettings(CaptureAttachmentSettings attachmentSettings) {
    this.attachmentSettings = attachmentSettings;
  }
}
