/*
 * Drives one runtime-permission flow for an activity. checkAndRequest either answers at once or
 * asks the system. The host activity must forward onRequestPermissionsResult and onActivityResult,
 * or the answer never reaches the callbacks. Listeners and request codes are plain fields, to be
 * set before the check. A result that arrives under another request code is ignored. Each outcome
 * calls at most one callback, and granted and denied do nothing when their listener is unset.
 */
package permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for a set of runtime permissions and reports the outcome: granted; denied; denied for good
 * (the system no longer shows the request, so the user must be told); or no camera app at all.
 * An outcome without a listener falls back to "denied".
 */
public class CameraPermissionHelper {
    private final Activity activity;
    private final String[] permissions;
    /**
     * These are defaults. If the activity already uses these numbers for other requests, change
     * them with the setters before checkAndRequest.
     */
    private int permissionRequestCode = 12;
    private int activityRequestCode = 123;
    private PermissionGrantListener onGranted;
    private PermissionDeniedCallback onDenied;
    private PermissionDeniedCallback onDeniedForever;
    private PermissionDeniedCallback onNoCameraApps;

    public CameraPermissionHelper(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public void setOnGrantedListener(PermissionGrantListener listener) {
        onGranted = listener;
    }

    public void setOnDeniedListener(PermissionDeniedCallback callback) {
        onDenied = callback;
    }

    public void setOnDeniedForeverListener(PermissionDeniedCallback callback) {
        onDeniedForever = callback;
    }

    public void setOnNoCameraAppsListener(PermissionDeniedCallback callback) {
        onNoCameraApps = callback;
    }

    public void setPermissionRequestCode(int code) {
        permissionRequestCode = code;
    }

    public void setActivityRequestCode(int code) {
        activityRequestCode = code;
    }

    /**
     * True only if every permission is held. An empty permission array counts as granted.
     */
    public boolean isGranted() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Whether some app can take a picture. */
    public boolean hasCameraApp() {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(activity.getPackageManager()) != null;
    }

    /** Reports "granted" at once when all permissions are held, else asks the system. */
    public void checkAndRequest() {
        // The camera-app check runs only when a no-camera listener is set. Without one, a device
        // with no camera app still goes on to the permission check.
        if (onNoCameraApps != null && !hasCameraApp()) {
            onNoCameraApps.onDenied();
        } else if (isGranted()) {
            granted();
        } else {
            // The answer arrives later through onRequestPermissionsResult, and only if the
            // activity passes it on with this same code.
            ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
        if (requestCode != permissionRequestCode) {
            return;
        }
        // An empty result array counts as not granted, because allGranted then starts false and
        // the loop never runs.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (allGranted) {
            granted();
            return;
        }
        // This reads each permission's current state, not the result array. A permission that is
        // still missing and whose rationale the system no longer shows counts as denied for good.
        // For example, if the camera was granted but storage was refused with "don't ask again",
        // onDeniedForever runs.
        for (String permission : permissions) {
            if (onDeniedForever != null
                    && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                onDeniedForever.onDenied();
                return;
            }
        }
        // Reached when no denied-forever listener is set, or when every missing permission can
        // still be asked for again.
        denied();
    }

    /** Back from a screen started with the activity request code: the permissions are checked again. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome depends only on the grant state, read fresh from the system.
        if (requestCode != activityRequestCode) {
            return;
        }
        if (isGranted()) {
            granted();
        } else {
            denied();
        }
    }

    public void onResume() {
        // nothing is pending between a pause and a resume: results arrive through the two callbacks above
    }

    /** Shows the message with one button that only closes it. */
    public void showMessage(String message, String button) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(button, null).show();
    }

    /** Shows the message; its button reports "denied" (callers finish there). */
    public void showClosingDialog(String message) {
        // It cannot be cancelled, so the back key or a touch outside cannot close it without the
        // denied callback running.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        denied();
                    }
                })
                .show();
    }

    private void granted() {
        if (onGranted != null) {
            onGranted.onGranted();
        }
    }

    private void denied() {
        if (onDenied != null) {
            onDenied.onDenied();
        }
    }
}
