/*
 * Filled only by deserialization, since it has no setters; formData values are untyped Objects, so
 * each keeps whatever type the JSON parser produced.
 */
package com.cylara.mobiaudit.sync.dao;

import java.util.Map;


/**
 * The media hub's answer to UploadAttachmentToMediaHub.asp: where to send the chunks and the form
 * fields to send with each.
 */
public class UploadAttachmentResponse {

    private String uploadUrl;
    private Map<String, Object> formData;

    public String getUploadUrl() {
        return uploadUrl;
    }

    public Map<String, Object> getFormData() {
        return formData;
    }
}
