/*
 * Holds one survey attachment's file data and flags as a plain bean. Its fields carry no Gson
 * annotations, so their names are the keys of its stored JSON form. Several fields have only
 * getters and are filled when that JSON is read. A few others have only setters.
 */
package com.cylara.mobiaudit.dao;


/**
 * An attachment of a survey (photo, audio, video, file), kept in surveyAttachmentsKeys.txt, which
 * the survey page reads and writes too.
 */
public class AttachmentImage {

    private String id;
    private String filename;
    private String thumbnailFilePath;
    private String originalName;
    private boolean internalFile;
    private String attachmentMimeType;
    private String password;
    private String attachmentPosition;
    private String qid;
    private long fileSizeInBytes;
    private long timeCreated;
    private int surveyImageWidth;
    private int surveyImageHeight;
    /**
     * A JSON entry without this key reads as false, and so do synced and the other booleans;
     * missing numeric keys read as 0.
     */
    private boolean deleted;
    /**
     * Has both accessors, unlike thumbnailFilePath above, which can only be filled from the stored
     * JSON.
     */
    private String mataFilePath;
    /**
     * Has a setter but no getter; like silentAudioRecording and urlForSurveyWebView below, its
     * value is seen outside this class only in the serialized JSON.
     */
    private String type;
    private boolean synced;
    /** The id the server gave the uploaded file; the page keeps knowing the attachment by id. */
    private String serverId;
    private boolean silentAudioRecording;
    private String urlForSurveyWebView;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getThumbnailFilePath() {
        return thumbnailFilePath;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public boolean isInternalFile() {
        return internalFile;
    }

    public void setInternalFile(boolean internalFile) {
        this.internalFile = internalFile;
    }

    public String getAttachmentMimeType() {
        return attachmentMimeType;
    }

    public String getPassword() {
        return password;
    }

    public String getAttachmentPosition() {
        return attachmentPosition;
    }

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public long getFileSizeInBytes() {
        return fileSizeInBytes;
    }

    public void setFileSizeInBytes(long fileSizeInBytes) {
        this.fileSizeInBytes = fileSizeInBytes;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public int getSurveyImageWidth() {
        return surveyImageWidth;
    }

    public int getSurveyImageHeight() {
        return surveyImageHeight;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getMataFilePath() {
        return mataFilePath;
    }

    public void setMataFilePath(String mataFilePath) {
        this.mataFilePath = mataFilePath;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setSilentAudioRecording(boolean silentAudioRecording) {
        this.silentAudioRecording = silentAudioRecording;
    }

    public void setUrlForSurveyWebView(String urlForSurveyWebView) {
        this.urlForSurveyWebView = urlForSurveyWebView;
    }
}
