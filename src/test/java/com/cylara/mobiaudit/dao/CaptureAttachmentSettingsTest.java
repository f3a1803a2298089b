package com.cylara.mobiaudit.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class CaptureAttachmentSettingsTest {

    @Test
    public void pageOptionsOverrideOnlyWhatTheyName() {
        CaptureAttachmentSettings defaults = new CaptureAttachmentSettings();
        defaults.allowTakingPhoto = true;
        defaults.allowRecordingVideo = true;
        defaults.allowPickingVideo = false;
        // as MobiAuditJSStuff.parseSettings: copy of the defaults, then the page's options merged in
        CaptureAttachmentSettings settings = new CaptureAttachmentSettings(defaults);
        settings.merge(new Gson().fromJson("{\"allowRecordingVideo\":false,\"allowPickingAudio\":true}",
                CaptureAttachmentSettings.class));
        assertEquals(Boolean.TRUE, settings.allowTakingPhoto);
        assertEquals(Boolean.TRUE, defaults.allowRecordingVideo);
        assertTrue(settings.isAllowImage());
        assertTrue(settings.isAllowAudio());
        assertFalse(settings.isAllowVideo());
        settings.merge(new CaptureAttachmentSettings()); // nothing specified: nothing changes
        assertTrue(settings.isAllowAudio());
    }
}
