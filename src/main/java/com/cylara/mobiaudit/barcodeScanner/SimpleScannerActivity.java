/*
 * Opens the camera as a full-screen ZBar barcode scanner and returns the first decoded code to the
 * caller. onCreate wires a CameraPermissionHelper whose granted listener builds the scanner view,
 * while a plain denial finishes the activity and a permanent denial shows a closing dialog. The
 * helper only learns the outcome through the permission and activity results forwarded to it
 * below. onResume starts the camera and hands decoding results to this activity once permission is
 * granted, and onPause stops it. handleResult puts the code and its format name into a RESULT_OK
 * intent and finishes.
 */
package com.cylara.mobiaudit.barcodeScanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.cylara.mobiaudit.biometricPromptLockScreen.BiometricPromptLockScreen;
import com.cylara.mobiaudit.model.ShopperPreferences;

import app.i18n.LocalizationManager;

import java.util.Arrays;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import permissions.CameraPermissionHelper;
import permissions.PermissionDeniedCallback;
import permissions.PermissionGrantListener;

public class SimpleScannerActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler {

    private static final String TAG = SimpleScannerActivity.class.toString();

    private ZBarScannerView scanner;
    private CameraPermissionHelper permissions;
    private BiometricPromptLockScreen lockScreen;

    private String localize(String tag) {
        return LocalizationManager.getInstance().getStringOrFallback(tag);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // finish only marks the activity to close; the permission and view setup below still runs
        // for European shoppers.
        if (ShopperPreferences.getInstance().isEuropean()) {
            finish();
        }

        permissions = new CameraPermissionHelper(this, new String[] {Manifest.permission.CAMERA});
        permissions.setOnGrantedListener(new PermissionGrantListener() {
            @Override
            public void onGranted() {
                // Permission granted: set up the scanner view.
                scanner = new ZBarScannerView(SimpleScannerActivity.this);
                // Only these symbologies are decoded; a barcode of a format left out of this list
                // is not reported.
                scanner.setFormats(Arrays.asList(
                        BarcodeFormat.EAN13,
                        BarcodeFormat.ISBN13,
                        BarcodeFormat.I25,
                        BarcodeFormat.DATABAR,
                        BarcodeFormat.DATABAR_EXP,
                        BarcodeFormat.CODABAR,
                        BarcodeFormat.CODE39,
                        BarcodeFormat.PDF417,
                        BarcodeFormat.QRCODE,
                        BarcodeFormat.CODE93,
                        BarcodeFormat.CODE128,
                        BarcodeFormat.PARTIAL,
                        BarcodeFormat.EAN8,
                        BarcodeFormat.UPCE
                ));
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
        // dialog, so they must all be set before this call.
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

        // scanner is still null when permission was never granted, so there is no camera to stop.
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
        final String resultCode = result.getContents();
        final String resultFormat = result.getBarcodeFormat().getName();
        finishWithResult(resultFormat, resultCode);
    }

    private void finishWithResult(String format, String code) {
        Intent result = new Intent();
        // ZxingScannerActivity uses the same two extra keys, so a caller can read either scanner's
        // result the same way.
        result.putExtra("SCAN_RESULT", code);
        result.putExtra("SCAN_RESULT_FORMAT", format);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
