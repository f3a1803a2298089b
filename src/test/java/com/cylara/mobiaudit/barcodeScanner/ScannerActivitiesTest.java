/*
 * Drives both barcode scanner activities under Robolectric with a simulated back camera. frame
 * builds a light grey preview buffer, optionally with a QR code drawn into its luminance plane.
 * scan starts an activity, waits for its camera and preview, shows it a blank frame and then a
 * coded one, and checks that the activity finishes with RESULT_OK and the encoded text. The two
 * tests differ only in the activity used and in the format name each reports.
 */
package com.cylara.mobiaudit.barcodeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.cylara.mobiaudit.AppTestSupport;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;

/** Both scanners read camera frames until one holds a code, and hand its text and format back to the survey. */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivitiesTest {

    /** A grey preview frame (the Y plane first) with a QR code of the text in the middle. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // The buffer is sized from the camera's own preview size: width*height luminance bytes
        // plus half as many again for the 4:2:0 chroma, so 640x480 gives 307200 + 153600 = 460800
        // bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // Every byte, chroma included, starts at 200, so a null text yields a frame with nothing
        // in it to decode.
        Arrays.fill(data, (byte) 200);
        if (text != null) {
            // The code is half the shorter side and centred; for 640x480 that is side 240, left
            // (640-240)/2 = 200 and top (480-240)/2 = 120.
            int side = Math.min(size.width, size.height) / 2;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = (size.width - side) / 2, top = (size.height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Only the Y plane is written, row by row with a stride of size.width; dark
                    // modules become 10 and light ones stay 200.
                    data[(top + y) * size.width + left + x] = code.get(x, y) ? (byte) 10 : (byte) 200;
                }
            }
        }
        return data;
    }

    /** Starts the scanner on a device with a back camera (permission held), shows it a blank frame, then a code. */
    private static ShadowActivity scan(Class<? extends Activity> scanner) throws Exception {
        // The permission and camera info at index 0 are set before the activity is built, so it
        // finds both when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Activity activity = Robolectric.buildActivity(scanner).setup().get();
        // The scanner view is taken as the first child of the content frame, so the activity must
        // set it directly as its content view.
        BarcodeScannerView view = (BarcodeScannerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // the scanner opens the camera on its own thread and sets up its preview on the main one
        Field preview = BarcodeScannerView.class.getDeclaredField("mPreview");
        // Both fields are private to BarcodeScannerView and are read by reflection.
        Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        preview.setAccessible(true);
        wrapper.setAccessible(true);
        // The camera is read from the wrapper only after this wait, once the preview object
        // exists.
        AppTestSupport.until(() -> preview.get(view) != null);
        Camera camera = ((CameraWrapper) wrapper.get(view)).mCamera;
        // the window system makes the preview's surface (Robolectric's has no Surface, so its change is not reported)
        CameraPreview surface = (CameraPreview) preview.get(view);
        // surfaceCreated is called by hand, followed by showCameraPreview, so the preview starts
        // and preview callbacks reach the scanner.
        surface.surfaceCreated(surface.getHolder());
        surface.showCameraPreview();

        // The blank frame is delivered and the main looper drained, so any result it produced
        // would already be posted; an unfinished activity shows that an empty frame is ignored.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(camera, "4006381333931"));
        // The coded frame may be decoded off the main thread, so the test polls for finishing
        // instead of idling the looper once.
        AppTestSupport.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("4006381333931", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
        return shadowOf(activity);
    }

    @Test
    public void defaultScannerThroughZBar() throws Exception {
        // SimpleScannerActivity names the format QRCODE, without an underscore.
        assertEquals("QRCODE", scan(SimpleScannerActivity.class).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
    }

    @Test
    public void zxingScanner() throws Exception {
        // ZxingScannerActivity reports ZXing's BarcodeFormat name, QR_CODE.
        assertEquals("QR_CODE", scan(ZxingScannerActivity.class).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
    }
}
