/*
 * Runs CameraActivity from capture to result on Robolectric's camera. The test grants permissions
 * and sets up a back camera with camcorder profiles. It waits for CameraView to open, gives its GL
 * renderer a surface by hand, presses capture, and delivers an EXIF-rotated JPEG through the
 * callback the camera holds. It then checks the preview activity that gets started, the bytes of
 * the saved file, the rotation applied to the shown bitmap, and the result returned once the
 * preview answers OK. The helpers field and glView reach private view state, field by reflection
 * and glView by walking CameraView's children.
 */
package com.cylara.mobiaudit.cameraActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.opengl.GLSurfaceView;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.videoRecorder.VideoRecorderPreview;
import com.otaliastudios.cameraview.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.microedition.khronos.opengles.GL10;

import app.storage.StorageRouter;

/** The in-app camera (the real CameraView on Robolectric's camera): a picture taken, saved, previewed upright and returned. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * getDeclaredField does not search superclasses, so the caller must pass the class that
     * declares the field, as with engine.getClass() below.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Returns the first direct child that is a ViewGroup whose own first child is a GLSurfaceView;
     * any other layout fails the test with an AssertionError.
     */
    private static GLSurfaceView glView(CameraView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            android.view.View child = view.getChildAt(i);
            if (child instanceof android.view.ViewGroup && ((android.view.ViewGroup) child).getChildAt(0) instanceof GLSurfaceView) {
                return (GLSurfaceView) ((android.view.ViewGroup) child).getChildAt(0);
            }
        }
        throw new AssertionError("no GL preview");
    }

    @Test
    public void pictureTakenIsSavedPreviewedAndReturned() throws Exception {
        // the device: a back camera with its video profiles; CameraView (audio on by default) asks for the microphone too
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // One profile is added at camera 0 for each of high, low and 480p quality, all alike apart
        // from the quality, so whichever of these CameraView asks for is found.
        for (int quality : new int[]{CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_480P}) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(30, quality, 2, 30, 3, 1000000, 30, 640, 480, 3, 96000, 1));
        }
        // The extra is a relative name under app storage; the activity saves the picture there and
        // hands the same name back as its result.
        Intent start = new Intent().putExtra("EXTRA_KEY_USE_INTERNAL", "Attachments/photo.jpg");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
        CameraView view = activity.findViewById(R.id.camera);
        // The renderer and the capture button are used only after CameraView reports the camera
        // open.
        AppTestSupport.until(view::isOpened);
        // the GL thread, which Robolectric doesn't run, reports the preview's surface
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(GLSurfaceView.class, glView(view), "mRenderer");
        // A GL10 proxy whose methods all do nothing and return null is enough for the renderer's
        // callbacks.
        GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{GL10.class}, (p, m, a) -> null);
        // onSurfaceCreated and then onSurfaceChanged, in that order, report a 640x480 surface so
        // the preview can run and a capture can proceed.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 640, 480);

        activity.findViewById(R.id.button_capture).performClick();
        Object engine = field(CameraView.class, view, "mCameraEngine");
        Camera camera = (Camera) field(engine.getClass(), engine, "mCamera");
        // The capture has reached the camera once it holds a JPEG callback; the test then calls
        // that callback itself with its own bytes.
        AppTestSupport.until(() -> field(Camera.class, camera, "mJpegCallback") != null);
        // the camera hands its JPEG, taken with the device turned (EXIF: rotate 270)
        java.io.File taken = new java.io.File(activity.getCacheDir(), "taken.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(taken)) {
            // A blank 64x48 JPEG is enough, because only its EXIF orientation and its exact bytes
            // are checked later.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(taken.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        // The bytes are read after saveAttributes, so they include the orientation tag.
        byte[] jpeg = Files.readAllBytes(taken.toPath());
        ((Camera.PictureCallback) field(Camera.class, camera, "mJpegCallback")).onPictureTaken(jpeg, camera);
        AppTestSupport.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoRecorderPreview.class.getName(), preview.getComponent().getClassName());
        // StorageRouter.fileFor(true, ...) gives the absolute file for the relative name; the
        // preview must receive that path and the file must hold the camera's bytes unchanged.
        String path = StorageRouter.fileFor(true, "Attachments/photo.jpg").getPath();
        assertEquals(path, preview.getStringExtra("EXTRA_VIDEO_FILENAME"));
        assertArrayEquals(jpeg, Files.readAllBytes(new java.io.File(path).toPath()));
        // shown upright: turned 270 degrees, the picture's rightward edge points up
        VideoRecorderPreview shown = Robolectric.buildActivity(VideoRecorderPreview.class, preview).setup().get();
        float[] rightward = {1, 0};
        // The matrix the shown bitmap was created from maps the vector (1,0); a 270-degree turn
        // sends it to (0,-1), and with y growing downward on screen, -1 means the picture's right
        // edge points up.
        shadowOf(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.image)).getDrawable()).getBitmap()).getCreatedFromMatrix().mapVectors(rightward);
        assertEquals(-1, rightward[1], 0.001);
        // Answering the preview with RESULT_OK makes CameraActivity finish with OK and return the
        // relative name it was given.
        shadowOf(activity).receiveResult(preview, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Attachments/photo.jpg", shadowOf(activity).getResultIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
    }
}
