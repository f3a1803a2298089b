/*
 * Takes a single photo with CameraView, writes it to an output file and returns to the caller once
 * the user accepts it in a preview screen. onCreate picks the output path, either an internal file
 * named by EXTRA_KEY_USE_INTERNAL or the path of a MediaStore.EXTRA_OUTPUT Uri, and asks
 * CameraPermissionHelper for the camera, opening it when granted. A capture tap calls takePicture,
 * and onPictureTaken writes the bytes and starts VideoRecorderPreview with request code 452.
 * onActivityResult turns the preview's answer into RESULT_OK or into a cancel that deletes the
 * file. cameraOpened records that the camera was opened once, so onResume can reopen it after
 * onPause closed it.
 */
package com.cylara.mobiaudit.cameraActivity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.NEWmobiAudit.R;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Mode;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.model.ShopperPreferences;
import com.cylara.mobiaudit.videoRecorder.VideoRecorderPreview;

import dialogs.ProgressDialogFragment;

import errors.ExceptionFormatter;

import app.i18n.LocalizationManager;

import java.io.File;
import java.io.FileOutputStream;

import permissions.CameraPermissionHelper;
import permissions.PermissionDeniedCallback;
import permissions.PermissionGrantListener;

import app.storage.InternalFiles;
import app.storage.StorageRouter;

public class CameraActivity extends AppCompatActivity {

    /**
     * Stays null when the intent carries neither extra; cancelRecording and onPictureTaken both
     * read it.
     */
    private String outputPath;
    private boolean useInternalStorage;
    private boolean cameraOpened;
    private CameraView cameraView;
    private CameraPermissionHelper permissions;
    private Button captureButton;
    private Button flipButton;

    private void cancelRecording() {
        // Delete the captured file:
        try {
            // A null outputPath makes the File constructor throw; the catch still lets the
            // canceled result be set and the activity finish.
            File file = new File(outputPath);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private String localize(String tag) {
        return LocalizationManager.getInstance().getStringOrFallback(tag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        permissions.onActivityResult(requestCode, resultCode, data);

        // VideoPreview
        if (requestCode == 452) {
            if (resultCode == RESULT_OK) {
                // The internal file name is sent back unchanged so the caller gets the same name
                // it passed in.
                if (getIntent().hasExtra("EXTRA_KEY_USE_INTERNAL")) {
                    // if user want to use internal storage then we send back the same extra key
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(
                        "EXTRA_KEY_USE_INTERNAL",
                        getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL")
                    );
                    setResult(Activity.RESULT_OK, resultIntent);
                } else {
                    setResult(Activity.RESULT_OK);
                }
                finish();
            } else {
                // Rejecting the preview deletes the picture and returns RESULT_CANCELED.
                cancelRecording();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves without deleting the output file; with no result set, the caller receives
        // RESULT_CANCELED.
        finish();
    }

    public void onCaptureClick(View ignored) {
        // Set location
        Location loc = MobiAuditBaseApplication.getInstance().geoBroker.getCurrentLocationN();
        cameraView.setLocation(loc);

        // Take
        cameraView.takePicture();

        // takePicture returns at once and the picture arrives later in onPictureTaken; disabling
        // capture and hiding flip until then prevents a second shot.
        beginCapture();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Set up the output file path:
        Intent intent = getIntent();
        if (intent.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
            // if intent contains the extra key, we then setup for internal file storage
            String fileToSaveName = intent.getStringExtra("EXTRA_KEY_USE_INTERNAL");
            InternalFiles.ensureParentDir(fileToSaveName);
            outputPath = StorageRouter.fileFor(true, fileToSaveName).getPath();
            useInternalStorage = true;
        } else {
            Parcelable out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Only a Uri output is used; any other parcelable, or none, leaves outputPath null.
            if ((out != null) && (out instanceof Uri)) {
                outputPath = ((Uri) out).getPath().replace("file://", "");
            }
        }

        // Set up the view:
        setContentView(R.layout.video_recorder);
        captureButton = findViewById(R.id.button_capture);
        flipButton = findViewById(R.id.button_flip);
        cameraView = findViewById(R.id.camera);
        cameraView.setMode(Mode.PICTURE);

        // The layout is shared with video recording; its timer view is not needed for a still
        // picture.
        findViewById(R.id.chrono).setVisibility(View.GONE);

        // Start the camera:
        permissions = new CameraPermissionHelper(this, new String[] {Manifest.permission.CAMERA});
        permissions.setOnDeniedListener(new PermissionDeniedCallback() {
            @Override
            public void onDenied() {
                // Missing camera = finish this activity.
                finish();
            }
        });
        permissions.setOnDeniedForeverListener(new PermissionDeniedCallback() {
            @Override
            public void onDenied() {
                permissions.showClosingDialog(localize("ma_permissions_video_recorder_closing")
                        .replace("%app_name%", getString(R.string.app_name))
                );
            }
        });
        permissions.setOnGrantedListener(new PermissionGrantListener() {
            @Override
            public void onGranted() {
                openCamera();
            }
        });
        // For European shoppers the camera is never requested; only the closing dialog is shown.
        if (ShopperPreferences.getInstance().isEuropean()) {
            permissions.showClosingDialog(localize("ma_permissions_audio_recorder_closing"));
        } else {
            // Must come after the listeners are set, because it may call them.
            permissions.checkAndRequest();
        }

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onOrientationChanged(int orientation) {
                super.onOrientationChanged(orientation);
            }

            @Override
            public void onCameraError(CameraException ex) {
                super.onCameraError(ex);

                // Send the error back to the caller:
                Intent err = new Intent();
                // The error reason and a formatted stack trace go back to the caller with
                // RESULT_CANCELED.
                err.putExtra("RESULT_EXTRA_ERROR", "CameraException Reason: " + ex.getReason());
                err.putExtra("RESULT_EXTRA_ERROR_EXCEPTION", ExceptionFormatter.toStackTrace(ex));
                setResult(Activity.RESULT_CANCELED, err);

                finish();
            }

            @Override
            public void onPictureTaken(PictureResult result) {
                super.onPictureTaken(result);

                // Not cancelable, so the user cannot dismiss it while the picture is written.
                showLoadingDialog(localize("R.string.message_loading"));
                disableCaptureButton();

                captureButton.setEnabled(false);
                try {
                    // The camera is released before the file is written and the preview opens; a
                    // failure here is only printed.
                    cameraView.close();
                    cameraView.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Write the picture to the output file:
                try {
                    File file = new File(outputPath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // FileOutputStream replaces any earlier content of the file with this picture.
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(result.getData());
                    fos.close();
                } catch (Exception ex) {
                    // A write failure is rethrown unchecked, so the preview is not started.
                    throw new RuntimeException(ex);
                }

                // Show the picture in the preview screen:
                Intent intent = new Intent(CameraActivity.this, VideoRecorderPreview.class);
                intent.putExtra("EXTRA_VIDEO_FILENAME", outputPath);
                if (useInternalStorage) {
                    intent.putExtra("EXTRA_KEY_USE_INTERNAL", getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
                }
                intent.putExtra("EXTRA_KEY_IMAGE", true);
                // The preview gets the file path, the image flag and, for internal storage, the
                // original file name; its answer comes back in onActivityResult under 452.
                startActivityForResult(intent, 452);
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    public void onFlipClick(View ignored) {
        Facing facing = cameraView.getFacing();
        // Back becomes front; any other facing becomes back.
        cameraView.setFacing(
            facing.equals(Facing.BACK) ? Facing.FRONT : Facing.BACK
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is closed on every pause; onResume reopens it only after openCamera has run
        // once.
        cameraView.close();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissionResults,
        @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissionResults, grantResults);
        permissions.onRequestPermissionsResult(requestCode, permissionResults, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        permissions.onResume();

        if (cameraOpened) {
            cameraView.open();
        }

        // A capture in progress keeps the controls locked; otherwise the record look and the flip
        // button are restored.
        if ((cameraView != null) && cameraView.isTakingVideo()) {
            beginCapture();
        } else {
            enableRecordButton();
        }
    }

    private void openCamera() {
        cameraView.open();
        // Set after the first open, which only happens once permission is granted, so onResume
        // knows it may reopen the camera.
        cameraOpened = true;
    }

    private void showLoadingDialog(String message) {
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        progressDialogFragment.setMessage(message);
        progressDialogFragment.setCancelable(false);
        progressDialogFragment.show(getSupportFragmentManager(), "DIALOG_LOADING");
    }

    private void disableCaptureButton() {
        // Same effect as beginCapture: capture is blocked and flip is hidden while the picture is
        // saved.
        captureButton.setEnabled(false);
        flipButton.setVisibility(View.GONE);
    }

    private void beginCapture() {
        captureButton.setEnabled(false);
        flipButton.setVisibility(View.GONE);
    }

    private void enableRecordButton() {
        captureButton.setBackgroundResource(R.drawable.video_rec_record_selector);
        flipButton.setVisibility(View.VISIBLE);
    }
}
