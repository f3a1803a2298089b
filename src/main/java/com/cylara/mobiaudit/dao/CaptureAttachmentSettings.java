/*
 * Collects nullable allow-flags for each capture route and layers several settings objects with
 * merge, so that specified values override earlier ones. It then answers, per media kind, whether
 * any route is allowed. Boxed Booleans keep absent JSON keys null, and both merge and the isAllow
 * methods treat null as unspecified.
 */
package com.cylara.mobiaudit.dao;


/**
 * Which ways of capturing attachments a survey allows. Read by Gson from the survey page's options;
 * null means "not specified".
 */
public class CaptureAttachmentSettings {

    public Boolean allowTakingPhoto;
    public Boolean allowPickingImage;
    public Boolean allow3rdPartyImageCapture;
    public Boolean allowRecordingAudio;
    public Boolean allowPickingAudio;
    public Boolean allow3rdPartyAudioRecorders;
    public Boolean allowRecordingVideo;
    public Boolean allowPickingVideo;
    public Boolean allow3rdPartyVideoRecorders;
    /**
     * Not part of any isAllow check; it only travels through merge.
     */
    public Boolean captureToInternal;

    public CaptureAttachmentSettings() {
    }

    /**
     * Starts with every field null and merges other in, giving a field-by-field copy; other must
     * not be null.
     */
    public CaptureAttachmentSettings(CaptureAttachmentSettings other) {
        merge(other);
    }

    /**
     * Takes over every value that other specifies.
     */
    public void merge(CaptureAttachmentSettings other) {
        // Example: if this has allowTakingPhoto true and other has it null, it stays true; if
        // other's allowPickingImage is false, that replaces this one's value.
        allowTakingPhoto = pick(other.allowTakingPhoto, allowTakingPhoto);
        allowPickingImage = pick(other.allowPickingImage, allowPickingImage);
        allow3rdPartyImageCapture = pick(other.allow3rdPartyImageCapture, allow3rdPartyImageCapture);
        allowRecordingAudio = pick(other.allowRecordingAudio, allowRecordingAudio);
        allowPickingAudio = pick(other.allowPickingAudio, allowPickingAudio);
        allow3rdPartyAudioRecorders = pick(other.allow3rdPartyAudioRecorders, allow3rdPartyAudioRecorders);
        allowRecordingVideo = pick(other.allowRecordingVideo, allowRecordingVideo);
        allowPickingVideo = pick(other.allowPickingVideo, allowPickingVideo);
        allow3rdPartyVideoRecorders = pick(other.allow3rdPartyVideoRecorders, allow3rdPartyVideoRecorders);
        captureToInternal = pick(other.captureToInternal, captureToInternal);
    }

    private static Boolean pick(Boolean value, Boolean current) {
        return value != null ? value : current;
    }

    /**
     * Null counts as not allowed: all null, or all false, gives false, and one true is enough.
     */
    private static boolean any(Boolean... values) {
        for (Boolean value : values) {
            if (value != null && value) {
                return true;
            }
        }
        return false;
    }

    public boolean isAllowImage() {
        return any(allowTakingPhoto, allowPickingImage, allow3rdPartyImageCapture);
    }

    public boolean isAllowAudio() {
        return any(allowRecordingAudio, allowPickingAudio, allow3rdPartyAudioRecorders);
    }

    public boolean isAllowVideo() {
        return any(allowRecordingVideo, allowPickingVideo, allow3rdPartyVideoRecorders);
    }
}
