package permissions;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraPermissionHelperTest {

    @Test
    public void grantedDeniedAndDeniedForGood() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> outcomes = new ArrayList<String>();
        CameraPermissionHelper helper = new CameraPermissionHelper(activity, new String[]{Manifest.permission.CAMERA});
        helper.setPermissionRequestCode(14);
        helper.setOnGrantedListener(new PermissionGrantListener() {
            @Override
            public void onGranted() {
                outcomes.add("granted");
            }
        });
        helper.setOnDeniedListener(new PermissionDeniedCallback() {
            @Override
            public void onDenied() {
                outcomes.add("denied");
            }
        });

        // not held: the system is asked; a refusal is "denied"
        helper.checkAndRequest();
        assertEquals(14, Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);
        helper.onRequestPermissionsResult(14, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // with a listener for it, a refusal the system will not ask again is "denied for good"
        helper.setOnDeniedForeverListener(new PermissionDeniedCallback() {
            @Override
            public void onDenied() {
                outcomes.add("forever");
            }
        });
        helper.onRequestPermissionsResult(14, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        helper.onRequestPermissionsResult(99, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // held: granted at once
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        helper.checkAndRequest();
        assertEquals("[denied, forever, granted]", outcomes.toString());
    }
}
