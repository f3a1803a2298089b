/*
 * Records one audio clip from the microphone to a file, lets the user play it back, and returns
 * the result to the calling activity. An int state drives the three buttons: 1 nothing recorded, 2
 * recording, 3 recorded and idle, 4 previewing. onClick and onCompletion move between these
 * states. The output file is chosen from the launching intent when recording starts, and the
 * result carries the chronometer text as "length". The record-audio permission is checked through
 * CameraPermissionHelper in onCreate, and the screen closes if the permission is refused.
 */
package com.cylara.mobiaudit.audio;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.i18n.LocalizationManager;
import app.storage.FileUtils;
import app.storage.InternalFiles;
import app.storage.StorageRouter;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.model.ShopperPreferences;
import com.cylara.mobiaudit.survey.AudioAttachmentHandler;

import permissions.CameraPermissionHelper;
import permissions.PermissionDeniedCallback;

import java.io.IOException;

public class AudioHandler extends AppCompatActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener, DialogInterface.OnClickListener {
	/**
	 * 1 nothing recorded, 2 recording, 3 stopped with a clip, 4 previewing; onCreate sets it to 1.
	 */
	private int state;
	private MediaRecorder recorder = null;
	private MediaPlayer player = null;
	private ImageButton startButton = null;
	private ImageButton previewButton = null;
	private ImageButton doneButton = null;
	private Chronometer chronometer;
	/**
	 * Static, so all instances share it. Each new instance resets it to the default file in the
	 * initializer below, and every record tap replaces it.
	 */
	private static String outputPath;
	/**
	 * When true, the result echoes the relative path from EXTRA_KEY_USE_INTERNAL back to the
	 * caller.
	 */
	private boolean usingInternalStorage;
	
	{
		outputPath = FileUtils.getExternalDir().getAbsolutePath();
		outputPath += "/audiorecordtest.mp4";
	}
	
	private void finishWithResult() {
		final Intent data = new Intent();
		// "length" carries the chronometer's displayed text, for example "01:23", not a duration
		// in milliseconds.
		data.putExtra("length", chronometer.getText());
		if (usingInternalStorage) {
			data.putExtra("EXTRA_KEY_USE_INTERNAL", getIntent().getStringExtra("EXTRA_KEY_USE_INTERNAL"));
		}

		setResult(RESULT_OK, data);
		finish();
	}
	
	private CameraPermissionHelper permissionHelper;
	
    private String getMyString(String aString) { 
    	return LocalizationManager.getInstance().getStringOrFallback(aString);
    }
    /**
     * Plays outputPath from the start; when playback ends, onCompletion returns the screen to
     * state 3.
     */
    private void startPreview() {
		player = new MediaPlayer();
		try {
			player.setDataSource(outputPath);
			player.setOnCompletionListener(this);
			player.prepare();
			player.start();
		} catch (IOException e) { 
		}
	}
	/**
	 * Records AAC in an MPEG-4 container at 24000 Hz and 36864 bit/s into the current outputPath.
	 * Returns true only once recording has actually begun.
	 */
	private boolean startRecording() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setAudioSamplingRate(24000);
		recorder.setAudioEncodingBitRate(36864);
		recorder.setOutputFile(outputPath);
		try {
			recorder.prepare();
		} catch (IOException e) {
			// On any failure the recorder is released and the caller keeps its current state, so
			// the user can tap record again.
			recorder.release();
			recorder = null;
			return false;
		}
		try {
			recorder.start();	
			return true;
		} catch (final Exception aException) {
			recorder.release();
			recorder = null;
			Toast.makeText(this.getApplicationContext(), getMyString("R.string.audio_handler_already_used"), Toast.LENGTH_SHORT).show();
			return false;
		}
	}
	private void releasePlayer() {
		if (player != null) { 
			player.release();
			player = null;
		}
	}
	private void stopRecording() {
		// Does nothing when no recorder exists, so it can be called from any state.
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Thrown when no audio was captured yet; the recorder is released all the same.
			}
			recorder.release();
			recorder = null;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Permission results arrive both here and in onRequestPermissionsResult, and both pass
		// them on to the helper.
		permissionHelper.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		// super finishes the activity first; the player and recorder are freed afterwards.
		super.onBackPressed();
		releasePlayer();
		stopRecording();
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.audioStart:
				switch(state) {
					case 4:
						// Deliberate fall-through: a running preview is released and a new
						// recording starts, overwriting the previous clip.
						releasePlayer();
					case 1:
					case 3:				
						final Intent intent = getIntent();
						if (intent.hasExtra("EXTRA_KEY_USE_INTERNAL")) {
							final String relativePath = intent.getStringExtra("EXTRA_KEY_USE_INTERNAL");
							// The parent folder is created first so the recorder can open the file
							// at that path.
							InternalFiles.ensureParentDir(relativePath);
							outputPath = StorageRouter.fileFor(true,relativePath).getPath();
							usingInternalStorage = true;
						} else {
							final Parcelable output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
							outputPath = ((output != null && output instanceof Uri)
									? ((Uri) output).getPath()
									: AudioAttachmentHandler.getOutputUri(AudioAttachmentHandler.MEDIA_TYPE_AUDIO).toString()).replace("file://", "");
						}
						// If recording does not start, the state stays at 1 or 3 and the button
						// keeps its record icon.
						if (startRecording()) {
							state = 2;
							// Resetting the base to now makes the chronometer count from 00:00.
							chronometer.setBase(SystemClock.elapsedRealtime());
							chronometer.start();
							startButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_normal));
						}
					break;
					
					case 2:
						// Returning to 3 makes the preview and done buttons act on the finished
						// clip.
						state = 3;
						startButton.setImageDrawable(getResources().getDrawable(R.drawable.record_normal));
						chronometer.stop();
						stopRecording();
					break;
				}
			break;
			
			case R.id.audioPreview:
				switch(state) {
					case 4:
						previewButton.setImageDrawable(getResources().getDrawable(R.drawable.play_normal));
						releasePlayer();
						state = 3;
					break;
					
					case 3:
						previewButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_preview_normal));
						startPreview();
						state = 4;
					break;
					
					case 1:
						Toast.makeText(this.getApplicationContext(), getMyString("R.string.audio_handler_record_first"), Toast.LENGTH_SHORT).show();
					break;
					
					case 2:
						Toast.makeText(this.getApplicationContext(), getMyString("R.string.audio_handler_already_recording"), Toast.LENGTH_SHORT).show();
					break;
				}
			break;
			
			case R.id.audioDone:
				// Stopped in every state so "length" holds the final elapsed time.
				chronometer.stop();
				switch(state) {
					case 4:
						// Fall-through: the preview is stopped, then the recorded clip is
						// returned.
						releasePlayer();
					case 3:
						finishWithResult();
					break;
					
					case 1:
						// Nothing was recorded, so the caller receives a cancel with an empty
						// intent.
						setResult(RESULT_CANCELED, new Intent());
						finish();
					break;
					
					case 2:
						// The recorder is stopped first so the file is complete before the caller
						// reads it.
						stopRecording();
						finishWithResult();
					break;
				}	
			break;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Runs when a preview plays to its end and mirrors stopping the preview by hand.
		previewButton.setImageDrawable(getResources().getDrawable(R.drawable.play_normal));
		releasePlayer();
		state = 3;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// use a 32-bit RGBA window format
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.audio_recorder);
		startButton = (ImageButton) findViewById(R.id.audioStart);
		startButton.setOnClickListener(this);
		
		doneButton = (ImageButton) findViewById(R.id.audioDone);
		doneButton.setOnClickListener(this);
		
		previewButton = (ImageButton) findViewById(R.id.audioPreview);
		previewButton.setOnClickListener(this);
		
		state = 1;
		
		chronometer = (Chronometer)findViewById(R.id.audioChrono);
		
		// Requests only RECORD_AUDIO. A denial closes the screen; a permanent denial shows a
		// closing dialog instead.
		permissionHelper = new CameraPermissionHelper(this,new String[]{Manifest.permission.RECORD_AUDIO});
		permissionHelper.setOnDeniedListener(new PermissionDeniedCallback(){
			@Override
			public void onDenied(){
				finish();
			}
		});
		permissionHelper.setOnDeniedForeverListener(new PermissionDeniedCallback(){
			@Override
			public void onDenied(){
				permissionHelper.showClosingDialog(getMyString("ma_permissions_audio_recorder_closing"));
			}
		});
		
		// When isEuropean() returns true, the closing dialog is shown at once and no permission
		// request is made.
		if (ShopperPreferences.getInstance().isEuropean()) {
			permissionHelper.showClosingDialog(getMyString("ma_permissions_audio_recorder_closing"));
		} else {
			permissionHelper.checkAndRequest();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		permissionHelper.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		permissionHelper.onResume();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen closed while recording or previewing gives the microphone and player back.
		releasePlayer();
		// Both helpers check for null, so a second call after onBackPressed has already freed
		// everything has no effect.
		stopRecording();
	}
}
