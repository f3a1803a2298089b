/*
 * Records a video with sound into a path chosen by the caller, then hands the file to
 * VideoRecorderPreview so the user can accept or reject it. onCreate takes the output path from
 * one of two places: the EXTRA_KEY_USE_INTERNAL file name, resolved through StorageRouter, or a
 * Uri in MediaStore.EXTRA_OUTPUT. It then configures the CameraView and asks
 * CameraPermissionHelper for camera and microphone permission; the camera is opened only after
 * that permission is granted. The capture button toggles between takeVideo and stopVideo. When the
 * CameraListener's onVideoTaken fires, it deletes the file if cancelRequested was set through the
 * confirmation dialog, and otherwise starts the preview with request code 452. onActivityResult
 * then turns the preview's answer into this activity's own result.
 */
package com.cylara.mobiaudit.videoRecorder;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.VideoCodec;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;

import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;
import com.otaliastudios.cameraview.CameraView;


import app.i18n.LocalizationManager;

import dialogs.BaseAlertDialog;

import errors.ExceptionFormatter;

import permissions.CameraPermissionHelper;
import permissions.PermissionDeniedCallback;
import permissions.PermissionGrantListener;

import java.io.File;
import java.util.List;


import app.storage.InternalFiles;
import app.storage.StorageRouter;

import com.cylara.mobiaudit.model.ShopperPreferences;

public class VideoRecorder extends AppCompatActivity implements DialogInterface.OnClickListener {
    private Button captureButton;
    private Button flipButton;
    private CameraView cameraView;
    /**
     * File path that takeVideo writes to. The same path is passed to the preview and deleted by
     * discardAndFinish.
     */
    private String outputPath;
    /**
     * Set by stopRecording. Once it is true, onBackPressed no longer finishes the activity.
     */
    private boolean recordingFinished;
    private Chronometer recordTimer;
    private CameraPermissionHelper permissionManager;
    /**
     * Set only after permission is granted and the camera is opened, so onResume reopens the
     * camera only in that case.
     */
    private boolean cameraOpenRequested;
    private boolean cancelRequested;
    /**
     * True when the output path came from EXTRA_KEY_USE_INTERNAL. The same extra is then passed on
     * to the preview and returned in the result.
     */
    private boolean useInternalStorage;

    @Override
    public void onBackPressed() {
        // While cameraView.isTakingVideo() is true, back asks for confirmation instead of leaving. Once
        // stopRecording has set recordingFinished, back is ignored so the hand-off to the preview
        // is not interrupted.
        if (cameraView != null && cameraView.isTakingVideo()) {
            showCancelConfirmDialog();
        } else if (!recordingFinished) {
            // Not recording and not stopped, so the activity leaves without calling setResult and
            // the caller sees RESULT_CANCELED.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // An internal file name takes precedence over MediaStore.EXTRA_OUTPUT. Its parent
        // directory is created before the path is resolved so the recording can be written there.
        if (intent.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
            String outputFileName = intent.getStringExtra("EXTRA_KEY_USE_INTERNAL");
            InternalFiles.ensureParentDir(outputFileName);
            outputPath = StorageRouter.fileFor(true, outputFileName).getPath();
            useInternalStorage = true;
        } else {
            Parcelable parcelableExtra = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // A parcelable that is not a Uri is handled as if no extra had been given.
            if (parcelableExtra != null && !(parcelableExtra instanceof Uri)) {
                parcelableExtra = null;
            }
            if (parcelableExtra != null) {
                String uriPath = ((Uri) parcelableExtra).getPath();
                outputPath = uriPath.replace("file://", "");
            }
        }
        setContentView(R.layout.video_recorder);
        captureButton = (Button) findViewById(R.id.button_capture);
        flipButton = (Button) findViewById(R.id.button_flip);
        cameraView = (CameraView) findViewById(R.id.camera);
        recordTimer = (Chronometer) findViewById(R.id.chrono);
        // The timer stays hidden until the first recording starts.
        recordTimer.setVisibility(View.GONE);

        // The custom video size selection is skipped on this one device model.
        if (!("HUAWEI".equals(Build.MANUFACTURER)) || !("HUAWEI M2-801W".equals(Build.MODEL))) {
            cameraView.setVideoSize(new SizeSelector() {
                @Override
                public List<Size> select(List<Size> sizes) {
                    List<Size> filtered = SizeSelectors.biggest().select(sizes);
                    // 720 and 1280 are the arguments of the second filter stage, which is applied
                    // to the output of SizeSelectors.biggest().
                    return SizeSelectors.and(
                            SizeSelectors.maxWidth(720),
                            SizeSelectors.maxHeight(1280)).select(filtered);
                }
            });
        }
        // Sound is recorded together with the picture. Audio runs at 90000 bit/s (90 kbit/s) and
        // video at 4000000 bit/s (4 Mbit/s), encoded as H.264.
        cameraView.setAudio(Audio.ON);
        cameraView.setAudioBitRate(90000);
        cameraView.setVideoBitRate(4000000);
        cameraView.setVideoCodec(VideoCodec.H_264);

        // Turns off the camera's shutter and recording sounds.
        cameraView.setPlaySounds(false);

        // Both camera and microphone permission are requested because audio is switched on above.
        permissionManager = new CameraPermissionHelper(
                this,
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO});

        // A plain denial closes the activity without a result, so the caller receives
        // RESULT_CANCELED.
        permissionManager.setOnDeniedListener(new PermissionDeniedCallback() {
            @Override
            public void onDenied() {
                finish();
            }
        });
        // A permanent denial shows a closing dialog whose text has %app_name% replaced by the
        // app's name.
        permissionManager.setOnDeniedForeverListener(new PermissionDeniedCallback() {
            @Override
            public void onDenied() {
                String msg =
                        localizeText("ma_permissions_video_recorder_closing").replace(
                                "%app_name%",
                                getString(R.string.app_name));

                permissionManager.showClosingDialog(msg);
            }
        });
        // Only a grant opens the camera, and openCamera also records that for later resumes.
        permissionManager.setOnGrantedListener(new PermissionGrantListener() {
            @Override
            public void onGranted() {
                openCamera();
            }
        });

        // For European shoppers no permission is requested. A closing dialog is shown instead, so
        // openCamera is never reached on this path.
        if (ShopperPreferences.getInstance().isEuropean()) {
            String message = localizeText("ma_permissions_audio_recorder_closing");

            permissionManager.showClosingDialog(message);
        } else {
            permissionManager.checkAndRequest();
        }
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(CameraException exception) {
                super.onCameraError(exception);

                // A camera error finishes the activity with RESULT_CANCELED and two extras: the
                // reason as text and the formatted exception.
                Intent result = new Intent();
                result.putExtra("RESULT_EXTRA_ERROR",
                        "CameraException Reason: " + exception.getReason());
                result.putExtra("RESULT_EXTRA_ERROR_EXCEPTION",
                        ExceptionFormatter.format(exception));
                setResult(RESULT_CANCELED, result);
                finish();
            }

            @Override
            public void onOrientationChanged(int state) {
                super.onOrientationChanged(state);
            }

            @Override
            public void onVideoTaken(VideoResult result) {
                // The file is complete at this point, so the camera is shut down before either
                // branch runs. Failures in close or destroy are only logged, so the hand-off still
                // happens.
                showStoppingState();
                captureButton.setEnabled(false);
                try {
                    cameraView.close();
                    cameraView.destroy();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                if (cancelRequested) {
                    discardAndFinish();
                } else {
                    Intent intent = new Intent(VideoRecorder.this, VideoRecorderPreview.class);
                    // The preview receives the file path, plus the original internal name from the
                    // incoming intent so it can return that name unchanged.
                    intent.putExtra("EXTRA_VIDEO_FILENAME", outputPath);
                    if (useInternalStorage) {
                        intent.putExtra("EXTRA_KEY_USE_INTERNAL",
                                getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
                    }
                    // Request code 452 links this launch to the matching branch in
                    // onActivityResult.
                    startActivityForResult(intent, 452);
                }
            }
        });
    }

    /**
     * Shared by cancellation and by a rejected preview: the recorded file is deleted and the
     * caller receives RESULT_CANCELED. A failed delete is only logged.
     */
    private void discardAndFinish() {
        try {
            new File(outputPath).delete();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onVideoTaken may already have destroyed the view; destroy runs again here when the
        // activity ends.
        cameraView.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded first so the permission helper can handle results of requests it started
        // itself.
        permissionManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 452) {
            if (resultCode == Activity.RESULT_OK) {
                // Accepted with internal storage: the caller gets the same file name back in
                // EXTRA_KEY_USE_INTERNAL. Otherwise the file already sits at the path the caller
                // supplied, so no extra is returned.
                if (getIntent().hasExtra("EXTRA_KEY_USE_INTERNAL")) {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_KEY_USE_INTERNAL",
                            getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    setResult(Activity.RESULT_OK);
                }
                finish();
            } else {
                // Any other answer from the preview, such as its cancel button, deletes the
                // recording.
                discardAndFinish();
            }
        }
    }

    /**
     * A tap while recording stops the recording. Otherwise it starts a new recording into
     * outputPath and starts the timer from zero.
     */
    public void onCaptureClick(View button) {
        if (cameraView.isTakingVideo()) {
            stopRecording();
            recordTimer.stop();
        } else {
            cameraView.takeVideo(new File(outputPath));

            showRecordingState();

            recordTimer.setVisibility(View.VISIBLE);
            // Setting the base to the current elapsed time makes the display start at 00:00.
            recordTimer.setBase(SystemClock.elapsedRealtime());
            recordTimer.start();
        }
    }

    private void stopRecording() {
        recordTimer.stop();
        // stopVideo only asks the camera to stop; the finished file arrives later in onVideoTaken.
        cameraView.stopVideo();

        showStoppingState();

        // Nothing in this class re-enables the button afterwards, so a second stop cannot be sent.
        captureButton.setEnabled(false);

        recordingFinished = true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog title is kept in static state shared by BaseAlertDialog. The positive button
        // therefore cancels only when the last dialog set up was the confirmation from
        // showCancelConfirmDialog.
        if ("DIALOG_CONFIRM_CANCEL".equals(BaseAlertDialog.getDefaultTitle())) {
            cancelRecording();
        }
    }

    private void cancelRecording() {
        // Cancelling still goes through a normal stop, so the file is finished before onVideoTaken
        // deletes it.
        stopRecording();
        // Read later by onVideoTaken to discard the file instead of previewing it.
        cancelRequested = true;
    }

    private void showCancelConfirmDialog() {
        // The title key must be set before the dialog is created and must match the check in
        // onClick, which receives the positive button through this activity.
        BaseAlertDialog.setDefaultTitle("DIALOG_CONFIRM_CANCEL");
        BaseAlertDialog baseAlertDialog = BaseAlertDialog.create();
        baseAlertDialog.setTitle(localizeText("title_warning"));
        baseAlertDialog.setMessage(localizeText("message_recording_cancel"));
        baseAlertDialog.setOkButton(localizeText("R.string.string_yes"));
        baseAlertDialog.setCancelButton(localizeText("R.string.string_no"));
        BaseAlertDialog.setDefaultPositiveListener(this);
        baseAlertDialog.show(getSupportFragmentManager(), "confirmDialog");
    }

    private void openCamera() {
        cameraView.open();
        // Remembered so onResume can reopen the camera after onPause has closed it.
        cameraOpenRequested = true;
    }

    private void showRecordingState() {
        captureButton.setBackgroundResource(R.drawable.video_rec_stop_selector);
        flipButton.setVisibility(View.GONE);
    }

    private void showReadyState() {
        captureButton.setBackgroundResource(R.drawable.video_rec_record_selector);
        flipButton.setVisibility(View.VISIBLE);
    }

    /**
     * Used once stopping begins: the stop icon stays, but the button is disabled and the flip
     * button is hidden.
     */
    private void showStoppingState() {
        captureButton.setBackgroundResource(R.drawable.video_rec_stop_selector);
        captureButton.setEnabled(false);
        flipButton.setVisibility(View.GONE);
    }

    public void onFlipClick(View button) {
        // Switches between the back and front camera; any facing other than BACK switches to BACK.
        cameraView.setFacing(cameraView.getFacing().equals(Facing.BACK) ? Facing.FRONT : Facing.BACK);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released whenever the activity leaves the foreground.
        cameraView.close();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionManager.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission helper's own resume step runs before the camera is reopened.
        permissionManager.onResume();
        if (cameraOpenRequested) {
            cameraView.open();
        }
        // The buttons are set to match whether a recording is still running.
        if (cameraView != null && cameraView.isTakingVideo()) {
            showRecordingState();
        } else {
            showReadyState();
        }
    }

    /**
     * Looks up a display string by key through the shared LocalizationManager.
     */
    private String localizeText(String string) {
        return LocalizationManager.getInstance().translate(string);
    }
}
