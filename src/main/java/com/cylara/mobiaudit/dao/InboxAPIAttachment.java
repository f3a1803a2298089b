/*
 * Acts as a write-only row object: setters fill it, and Gson writes it with the PascalCase keys
 * from the SerializedName annotations. There are no getters, so its values are read only from the
 * JSON form.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;


/**
 * A survey attachment as a row of the MailboxApiGetSurveysAttachments dataset; the app builds the
 * same rows from its local attachments for the survey page.
 */
public class InboxAPIAttachment {

    /**
     * The JSON key is the annotation's value, not the field name: renaming a field leaves the JSON
     * unchanged, while changing an annotation changes what the reader receives.
     */
    @SerializedName("SurveyInstanceID")
    String surveyInstanceID;
    @SerializedName("AttachmentID")
    String attachmentID;
    @SerializedName("FileName")
    String fileName;
    @SerializedName("FilePath")
    String filePath;
    @SerializedName("ContentType")
    String contentType;
    @SerializedName("Password")
    String password;
    @SerializedName("AttachmentPosition")
    String attachmentPosition;
    @SerializedName("InternalIDFull")
    String internalIDFull;
    @SerializedName("ProtoQuestionID")
    String protoQuestionID;
    /**
     * Primitive fields always appear in the output, as 0 when never set, while a String that was
     * never set is left out, because Gson skips nulls by default.
     */
    @SerializedName("FileSizeInBytes")
    long fileSizeInBytes;
    @SerializedName("FileExtension")
    String fileExtension;
    /**
     * Kept as a String, so whoever calls the setter decides its date format.
     */
    @SerializedName("DateAttached")
    String dateAttached;
    @SerializedName("SurveyImageWidth")
    int surveyImageWidth;
    @SerializedName("SurveyImageHeight")
    int surveyImageHeight;

    public void setSurveyInstanceID(String surveyInstanceID) {
        this.surveyInstanceID = surveyInstanceID;
    }

    public void setAttachmentID(String attachmentID) {
        this.attachmentID = attachmentID;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAttachmentPosition(String attachmentPosition) {
        this.attachmentPosition = attachmentPosition;
    }

    public void setInternalIDFull(String internalIDFull) {
        this.internalIDFull = internalIDFull;
    }

    public void setProtoQuestionID(String protoQuestionID) {
        this.protoQuestionID = protoQuestionID;
    }

    public void setFileSizeInBytes(long fileSizeInBytes) {
        this.fileSizeInBytes = fileSizeInBytes;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public void setDateAttached(String dateAttached) {
        this.dateAttached = dateAttached;
    }

    public void setSurveyImageWidth(int surveyImageWidth) {
        this.surveyImageWidth = surveyImageWidth;
    }

    public void setSurveyImageHeight(int surveyImageHeight) {
        this.surveyImageHeight = surveyImageHeight;
    }
}
