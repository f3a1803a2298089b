package com.cylara.mobiaudit.sync.dao;

import com.google.gson.JsonElement;


/**
 * The media hub's answer to one uploaded chunk; error is set when the upload failed.
 */
public class MHUploadAttachmentResponse {

    private JsonElement error;

    public JsonElement getError() {
        return error;
    }
}
