/*
 * The error is kept as a raw JsonElement so any JSON shape can be read; there are no setters, so
 * both fields are filled only by deserialization.
 */
package com.cylara.mobiaudit.sync.dao;

import com.google.gson.JsonElement;


/**
 * The media hub's answer to one uploaded chunk; error is set when the upload failed, attachmentId
 * once the last chunk has stored the attachment.
 */
public class MHUploadAttachmentResponse {

    private JsonElement error;
    private String attachmentId;

    public JsonElement getError() {
        return error;
    }

    public String getAttachmentId() {
        return attachmentId;
    }
}
