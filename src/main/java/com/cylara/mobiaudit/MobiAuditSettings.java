/*
 * Extends MobiAuditBaseApplication with static configuration only and adds no lifecycle code, so
 * startup behaviour comes entirely from the base class.
 */
package com.cylara.mobiaudit;

import android.Manifest;

import app.ui.inbox.SurveyInboxFragment;
import com.cylara.maj.view.DefaultViewFactory;
import com.cylara.maj.view.ViewFactory;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.model.SurveyOrder;
import com.cylara.mobiaudit.model.SurveySorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class MobiAuditSettings extends MobiAuditBaseApplication {

    /**
     * Default capture settings: video picking and third-party video recorders are off, the rest is on.
     */
    public static final CaptureAttachmentSettings DEFAULT_CAPTURE_SETTINGS = new CaptureAttachmentSettings();
    static {
        // Filled once at class load; the reference is final but the fields are not, so any caller
        // that changes them changes the defaults for every user.
        DEFAULT_CAPTURE_SETTINGS.allowTakingPhoto = true;
        DEFAULT_CAPTURE_SETTINGS.allowPickingImage = true;
        DEFAULT_CAPTURE_SETTINGS.allow3rdPartyImageCapture = true;
        DEFAULT_CAPTURE_SETTINGS.allowRecordingAudio = true;
        DEFAULT_CAPTURE_SETTINGS.allowPickingAudio = true;
        DEFAULT_CAPTURE_SETTINGS.allow3rdPartyAudioRecorders = true;
        DEFAULT_CAPTURE_SETTINGS.allowRecordingVideo = true;
        DEFAULT_CAPTURE_SETTINGS.allowPickingVideo = false;
        DEFAULT_CAPTURE_SETTINGS.allow3rdPartyVideoRecorders = false;
        DEFAULT_CAPTURE_SETTINGS.captureToInternal = Boolean.TRUE;
    }

    /**
     * Capture settings left at the class defaults.
     */
    public static final CaptureAttachmentSettings FORCED_CAPTURE_SETTINGS = new CaptureAttachmentSettings();

    public static final Class[] HOOK_CLASSES = {
            SurveyInboxFragment.class
    };

    /**
     * Supported locales.
     */
    public static final HashSet<String> ENABLED_LOCALES = new HashSet<String>(Arrays.asList("en"));
    public static final HashSet<String> DEFAULT_LOCALES = new HashSet<String>(Arrays.asList("en"));

    /**
     * Copied into an ArrayList, unlike the fixed-size Arrays.asList view, so entries can be added
     * or removed at run time.
     */
    public static final List<String> REQUIRED_PERMISSIONS =
            new ArrayList<>(Arrays.asList(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            ));


    /**
     * Not final, so it can be replaced with another SurveyOrder to change how surveys are sorted.
     */
    public static SurveyOrder surveyOrder = new SurveySorter();

    public static Class<MobiAudit> MAIN_ACTIVITY_CLASS = MobiAudit.class;

    public static final ViewFactory viewFactory = new DefaultViewFactory();
}
