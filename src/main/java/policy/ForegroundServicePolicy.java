/*
 * Decides whether a location foreground service may be started right now.
 */
package policy;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * From API 34 the location foreground services may be started from the background only with the
 * background-location permission; otherwise the app must be in the foreground.
 */
public class ForegroundServicePolicy {

    public static boolean canStartForeground(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // getMyMemoryState fills in the given record for this process. Lower importance means
        // closer to the foreground. Only values at or below the foreground-service level pass, so
        // visible, service and cached processes fail.
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        return state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
    }
}
