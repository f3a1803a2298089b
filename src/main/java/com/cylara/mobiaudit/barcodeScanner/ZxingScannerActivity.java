/*
 * Opens the camera as a full-screen ZXing barcode scanner and returns the first decoded text to
 * the caller. onCreate wires a CameraPermissionHelper whose granted listener builds and configures
 * the scanner view, while a plain denial finishes the activity and a permanent denial shows a
 * closing dialog. The helper depends on the permission and activity results forwarded to it.
 * onResume starts the camera with this activity as result handler once permission is granted, and
 * onPause stops it. handleResult puts the text and the format name into a RESULT_OK intent and
 * finishes.
 */
package com.cylara.mobiaudit.barcodeScanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.cylara.mobiaudit.biometricPromptLockScreen.BiometricPromptLockScreen;
import com.cylara.mobiaudit.model.ShopperPreferences;

import app.i18n.LocalizationManager;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import permissions.CameraPermissionHelper;
import permissions.PermissionDeniedCallback;
import permissions.PermissionGrantListener;

public class ZxingScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private static final String TAG = ZxingScannerActivity.class.toString();

    private ZXingScannerView scanner;
    private CameraPermissionHelper permissions;
    private BiometricPromptLockScreen lockScreen;

    private String localize(String tag) {
        return LocalizationManager.getInstance().getStringOrFallback(tag);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // finish only marks the activity to close; the setup below still runs for European
        // shoppers.
        if (ShopperPreferences.getInstance().isEuropean()) {
            finish();
        }

        permissions = new CameraPermissionHelper(this, new String[] {Manifest.permission.CAMERA});
        permissions.setOnGrantedListener(new PermissionGrantListener() {
            @Override
            public void onGranted() {
                // Permission granted: set up the scanner view.
                scanner = new ZXingScannerView(ZxingScannerActivity.this);
                // Only these formats are decoded; a barcode of a format not in this list is not
                // reported.
                scanner.setFormats(Arrays.asList(
                        BarcodeFormat.UPC_A,
                        BarcodeFormat.UPC_E,
                        BarcodeFormat.EAN_13,
                        BarcodeFormat.EAN_8,
                        BarcodeFormat.RSS_14,
                        BarcodeFormat.CODE_39,
                        BarcodeFormat.CODE_93,
                        BarcodeFormat.CODE_128,
                        BarcodeFormat.ITF,
                        BarcodeFormat.CODABAR,
                        BarcodeFormat.QR_CODE,
                        BarcodeFormat.DATA_MATRIX,
                        BarcodeFormat.PDF_417
                ));

                // Looser aspect tolerance on Huawei devices.
                if ("HUAWEI".equals(Build.MANUFACTURER)) {
                    scanner.setAspectTolerance(0.5f);
                }

                setContentView(scanner);
            }
        });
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
                permissions.showClosingDialog(localize("ma_permissions_barcode_scanner_closing"));
            }
        });

        // This may call the granted or denied listeners, possibly after a system permission
        // dialog, so they must be set before this call.
        permissions.checkAndRequest();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The constructor registers the lock screen as an observer of this activity's lifecycle;
        // the field only keeps that reference.
        lockScreen = new BiometricPromptLockScreen(this);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissionResults,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissionResults, grantResults);
        // Forwarding is what lets the helper fire the listeners set in onCreate once the user
        // answers the system dialog.
        permissions.onRequestPermissionsResult(requestCode, permissionResults, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is handed to the helper; this activity starts no activity of its
        // own.
        permissions.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();

        // scanner stays null when permission was never granted, so there is no camera to stop.
        if (scanner != null) {
            scanner.stopCamera();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        permissions.onResume();
        // scanner is only built by the granted listener, so this relies on that listener having
        // run before any resume that sees the permission granted.
        if (permissions.isGranted()) {
            // Everything is set up, start the camera:
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    @Override
    public void handleResult(Result result) {
        final String resultCode = result.getText();
        // The ZXing format enum's name, for example QR_CODE, becomes the format extra, and the
        // decoded text becomes the code.
        final String resultFormat = result.getBarcodeFormat().toString();
        finishWithResult(resultFormat, resultCode);
    }

    private void finishWithResult(String format, String code) {
        Intent result = new Intent();
        // SimpleScannerActivity uses the same two extra keys, so callers can treat both scanners
        // alike.
        result.putExtra("SCAN_RESULT", code);
        result.putExtra("SCAN_RESULT_FORMAT", format);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
