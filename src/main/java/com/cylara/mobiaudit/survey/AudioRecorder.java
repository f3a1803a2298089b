package com.cylara.mobiaudit.survey;

import android.media.MediaRecorder;

import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.AuditLog;

import app.storage.FileUtils;
import app.storage.StorageRouter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

/**
 * Audio recording handler for general usage on any survey.
 */
public class AudioRecorder {

  private MediaRecorder recorder;
  private final String qid;
  private final boolean internalFile;

  private Survey survey;
  private String baseName;
  private String recordingId;
  private int fileCounter;
  private MediaRecorder.OnInfoListener infoListener;
  private MediaRecorder.OnErrorListener errorListener;
  
  /**
   * Construct a recorder for a particular survey and save the result a particular qid.
   * @param survey Survey.
   * @param fileName name template.
   * @param qid Id of the question which is being recorded.
   */
  public AudioRecorder(Survey survey, String fileName, String qid) {
    baseName = fileName;
    this.qid = qid;
    this.survey = survey;
    // Recordings always go to app-internal storage.
    internalFile = true;
  }
  
  private String getRecordingPath() {
    // The audio is stored under "<recordingId>.txt" and its metadata under
    // "<recordingId>meta.txt". A new id is made on each start.
    return "/" + survey.getProfile().getId() + "/" + survey.getId() + "/" + recordingId + ".txt";
  }
  
  private String getMetaPath() {
    return "/" + survey.getProfile().getId() + "/" + survey.getId() + "/" + recordingId + "meta.txt";
  }

  private String buildFileName() {
    String ext = ".mp4";
    // For example, baseName "Q5" gives "Q5.mp4" at counter 0 and "Q5_2.mp4" at counter 2.
    return  baseName + (fileCounter > 0 ? ("_" + fileCounter) : "") + ext;
  }
  
  private String createUniqueFileName() {
    // Get all the files attributed to this survey.
    String dialogFileName = buildFileName();        
    HashSet<String> current = new HashSet<String>();
    HashMap<String, AttachmentImage> attachments = AttachmentStore.getInstance().getAttachments(survey.getProfile(), survey);
    if (attachments != null) {
      
      Iterator<AttachmentImage> iter = attachments.values().iterator();
      while (iter.hasNext()) {
        AttachmentImage attachmentImage = iter.next();
        current.add(attachmentImage.getOriginalName());
      }
      
      
    }
    
    // If file name exists, increment and retry.
    while (current.contains(dialogFileName)) {
      fileCounter ++;
      dialogFileName = buildFileName();
    }
    return dialogFileName;
  }
  

  /**
   * Stop and save the recording. Call in activity onPause at earliest opportunity. 
   */
  public void stop() {
    stopAndSave();
  }

  /**
   * Call after onResume to restart if not already started.
   * @return True on success.
   * @throws IOException
   */
  public boolean restart() throws IOException {
    boolean result = true;
    if (recorder == null) { 
      // A resumed recording becomes a new attachment, so the counter moves on to give it a new
      // suffix.
      fileCounter++;
      result = startRecording();
    }
    return result;
  }
  
  /**
   * Set a listener for recording errors.
   * @param l Listener.
   */
  public void setErrorListener(MediaRecorder.OnErrorListener l) {
    errorListener = l;
  }
  
  /**
   * Start audio recording on the qid.
   * @throws IOException 
   */
  public synchronized boolean startRecording() throws IOException {
    // A second start while recording returns false and creates no file.
    if (recorder != null) {
      return false;
    }

    // Create current file suffix.
    recordingId = UUID.randomUUID().toString();
    String recordingPath = getRecordingPath();
    StorageRouter.ensureDir(internalFile, recordingPath);
    File recordingFile = StorageRouter.fileFor(internalFile, recordingPath);

    recorder = new MediaRecorder();

    // Listeners take effect only if set before this call.
    recorder.setOnErrorListener(errorListener);
    recorder.setOnInfoListener(infoListener);
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    recorder.setOutputFile(recordingFile.getPath());
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    // The settings are 8 kHz, mono AAC at 12800 bits per second.
    recorder.setAudioSamplingRate(8000);
    recorder.setAudioEncodingBitRate(12800);
    recorder.setAudioChannels(1);

    // prepare must come after all setters and before start.
    try {
      recorder.prepare();
      recorder.start();
    } catch (IOException | RuntimeException e) {
      // A recorder that failed to start is released, so a later start can try again.
      recorder.release();
      recorder = null;
      throw e;
    }
    return true;
  }
  
  /**
   * Stop and save the audio recording and complete the attachment details.
   */
  public synchronized void stopAndSave() {


    // Stop and release the recorder.
    if (recorder == null) {
      return;
    }
    
    // stop throws when no audio was captured yet; the recorder is released either way.
    try {
      recorder.stop();
    } finally {
      recorder.release();
      // Clearing the recorder first makes a repeated stop return early.
      recorder = null;
    }

    String recordingPath = getRecordingPath();
    
    // Calculate the real attachment file name.
    String attachmentName = createUniqueFileName();    
    
    File recordingFile = StorageRouter.fileFor(internalFile, recordingPath);
    long fileSize = FileUtils.getFileLength(recordingFile.getPath());

    // An empty recording is only logged; no attachment record is written. Logging errors are
    // ignored.
    if (fileSize == 0) {
      // Empty recording: log it and give up.
      try {
        AuditLog.log(survey.getProfile().getId(), survey.getId(), "A RECORD", "Empty audio recording file.");
      } catch (Exception e) {
        ;
      }
      return;
    }
    // The title is the name without its four-character ".mp4", e.g. "Q5_2.mp4" gives "Q5_2".
    String metaData = (new AudioAttachmentHandler()).buildMetadataJson(recordingFile.getPath(), fileSize, attachmentName.substring(0, attachmentName.length() - 4));
   
    String metaDataPath = getMetaPath();
    StorageRouter.writeString(internalFile, metaDataPath, metaData, false);
      
    // Generate an image attachment record for the survey.
    AttachmentStore store = AttachmentStore.getInstance();
    HashMap<String, AttachmentImage> atts = store.loadAttachments(survey.getProfile().getId(), survey.getId());

    // Add the attachment.
    AttachmentImage img = new AttachmentImage();
    img.setOriginalName(attachmentName);
    // Set it not deleted as default
    img.setDeleted(false);
    img.setInternalFile(internalFile);
    img.setFilename(getRecordingPath());
    img.setMataFilePath(metaDataPath);
    img.setId(recordingId);
    // A null qid is stored as an empty string.
    img.setQid(qid == null ? "" : qid);
    img.setSilentAudioRecording(true);
    img.setType("audio");
    img.setSynced(false);
    atts.put(recordingId, img);

    // Update the attachment list map, write it back to the image store.
    store.saveAttachmentsMap(survey.getProfile().getId(), survey.getId(), atts);

    // Update our cached count so we dont break the survey on save if attaching a file before the survey data is saved !
    survey.addToImageCount(1);
  }  
}
