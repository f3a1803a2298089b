/*
 * Shows a captured file so the user can accept or reject it. When EXTRA_KEY_IMAGE is true, the
 * file is decoded as a bitmap and rotated according to its EXIF orientation. Otherwise it is
 * played in a VideoView that starts as soon as the video is prepared. OK returns RESULT_OK with
 * the file name and the EXTRA_KEY_USE_INTERNAL value copied from the launching intent, and cancel
 * returns RESULT_CANCELED. Back does nothing, so one of the two buttons must be used.
 */
package com.cylara.mobiaudit.videoRecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.NEWmobiAudit.R;

import java.io.IOException;

public class VideoRecorderPreview extends AppCompatActivity {

    private VideoView videoView;
    /**
     * Holds the rotated copy shown in the image view.
     */
    private Bitmap rotatedBitmap;

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder_preview);
        String file = getIntent().getStringExtra("EXTRA_VIDEO_FILENAME");
        ImageView previewImage = (ImageView) findViewById(R.id.image);
        videoView = (VideoView) findViewById(R.id.video);
        boolean isImagePreview = getIntent().getBooleanExtra("EXTRA_KEY_IMAGE", false);
        if (isImagePreview) {
            videoView.setVisibility(View.GONE);
            previewImage.setVisibility(View.VISIBLE);
            Bitmap source = BitmapFactory.decodeFile(file);
            Matrix matrix = new Matrix();
            // For example, an image tagged ORIENTATION_ROTATE_90 gets 90 degrees, and createBitmap
            // draws the source through that matrix into a new bitmap. Filtering is on because the
            // last argument is true.
            int degrees = getImageRotation(file);
            matrix.postRotate(degrees);
            rotatedBitmap = Bitmap.createBitmap(
                    source,
                    0,
                    0,
                    source.getWidth(),
                    source.getHeight(),
                    matrix,
                    true);
            previewImage.setImageBitmap(rotatedBitmap);
        } else {
            videoView.setVisibility(View.VISIBLE);
            // The plain file path is parsed as a Uri with no scheme.
            videoView.setVideoURI(Uri.parse(file));
            MediaController controller = new MediaController(this);
            videoView.setMediaController(controller);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // The playback controls are shown for 2000 ms at the start.
            controller.show(2000);
        }
    }

    /**
     * Both extras are copied from the incoming intent. The internal name is null when the launcher
     * did not set it, as when the recording used MediaStore.EXTRA_OUTPUT.
     */
    public void buttonClickOk(View view) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("EXTRA_VIDEO_FILENAME",
                getIntent().getStringExtra("EXTRA_VIDEO_FILENAME"));
        resultIntent.putExtra("EXTRA_KEY_USE_INTERNAL", getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    public void buttonClickCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returns 0, 90, 180 or 270 degrees. Orientations not listed, and any exception while reading the
     * file, give 0.
     */
    public static int getImageRotation(String file) {
        try {
            int rotate = 0;
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // When the tag is missing, the default ORIENTATION_UNDEFINED matches no case and
            // leaves rotate at 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
            }
            return rotate;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
