/*
 * Landscape video player set up entirely from intent extras, reporting back with setResult. The
 * result intent has a "result" extra naming what ended playback and echoes the "callback" extra.
 * onCreate reads the extras, sets up the window, and points the VideoView at filePath positioned
 * at startTime. It adds an optional MediaController, a loading indicator and prepared, completion
 * and error listeners. onPause saves the position and pauses; onResume seeks back to it and
 * starts, which is also what begins playback the first time.
 */
package com.cylara.mobiaudit.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.NEWmobiAudit.R;

public class VideoPlayerActivity extends Activity {

	private static final String TAG = VideoPlayerActivity.class.getName();
	
	private VideoView videoView;
    private ProgressBar progressBar;
    private MediaController mediaController;

    private int startTime;
    private int savedPosition;
    private String filePath;
    private boolean showMediaController;
    /**
     * Passed to MediaController as its fast-forward/rewind flag.
     */
    private boolean shouldHaveFF;
    private boolean canBeStopped;
    private boolean showInFullScreen;
    private boolean showInImmersiveMode;
    private boolean showLoading;
    private String endAction;
    private String callbackAction;
    
    private boolean mediaControllerAutoHide = true;
    
    @TargetApi(19)
	public void setImmersiveMode() {
		int flags = getWindow().getDecorView().getSystemUiVisibility();
		int apiVersion = Build.VERSION.SDK_INT;
		
		// XOR toggles each flag: a flag that is clear becomes set, one already set is cleared, so
		// calling this twice restores the previous state.
		flags ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		flags ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		if (apiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			flags ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		
		getWindow().getDecorView().setSystemUiVisibility(flags);
		
	}

	public void showHideMediaController(boolean show) {
		// Needs the controller created in onCreate, which exists only when showMediaController was
		// true.
		mediaController.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void toggleMediaController() {
		showHideMediaController(!mediaController.isShowing());
	}

	@Override 
	public void onBackPressed() {
		// Back is ignored unless canBeStopped; when allowed, the result carries the current
		// position in milliseconds.
		if (canBeStopped) {
    		Intent i = new Intent();
    		i.putExtra("result", "onBackPressed");
			i.putExtra("currentPosition", videoView.getCurrentPosition());
    		i.putExtra("callback", callbackAction);
    		setResult(Activity.RESULT_OK, i);
    		finish();
    	}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		Intent i = getIntent();
	
		startTime = i.getIntExtra("startTime", 0);
		filePath = i.getStringExtra("filePath");
		showMediaController = i.getBooleanExtra("showMediaController", false);
		mediaControllerAutoHide = i.getBooleanExtra("mediaControllerAutoHide", true);
		shouldHaveFF = i.getBooleanExtra("shouldHaveFF", false);
		canBeStopped = i.getBooleanExtra("canBeStopped", false);
		showInFullScreen = i.getBooleanExtra("showInFullScreen", false);
		showInImmersiveMode = i.getBooleanExtra("showInImmersiveMode", false);
		showLoading = i.getBooleanExtra("showLoading", false);
		endAction = i.getStringExtra("whatToDoInTheEnd");
		callbackAction = i.getStringExtra("callback");
		
        if (showInFullScreen) {
        	// Window features must be requested before setContentView, which is why this precedes
        	// it.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
		setContentView(R.layout.video_player);

		if (showInImmersiveMode) {
			setImmersiveMode();
		}

		videoView = (VideoView) findViewById(R.id.videoView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		
        // filePath is required; Uri.parse throws on null.
        Uri url = Uri.parse(filePath);
        videoView.setVideoURI(url);
        videoView.requestFocus();
        videoView.seekTo (startTime); 
        // Seeding savedPosition with startTime makes the first onResume seek there and start
        // playback.
        savedPosition = startTime;
        
        if (showMediaController) {
				mediaController = new MediaController(this, shouldHaveFF) {
					@Override
					public void hide() {
						if (mediaControllerAutoHide) {
							super.hide();
						} else {
							show(0);
						}
					}
				};
                if (mediaControllerAutoHide) {
                	mediaController.setVisibility(View.GONE);
                	videoView.setOnTouchListener(new View.OnTouchListener() {
                        @SuppressLint("ClickableViewAccessibility")
						@Override
                        public boolean onTouch(View v, MotionEvent event) {
                                toggleMediaController();
                                // Returning false leaves the touch unconsumed for other handlers.
                                return false;
                        }
                	});
                } else {
                	mediaController.setVisibility(View.VISIBLE);
                	mediaController.show();
                }
                videoView.setMediaController(mediaController);
        }

        
        if (showLoading) {
        	progressBar.setVisibility(View.VISIBLE);
        }
        
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);
	        }
		});
        
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// whatToDoInTheEnd is required, as switching on a null String throws; unknown
				// values start then pause, leaving the player paused.
				switch (endAction) {
					case "restartVideo":
						videoView.start();
						break;
					case "closeActivity":
						Intent i = new Intent();
						i.putExtra("result", "onCompletionListener");
						i.putExtra("callback", callbackAction);
						setResult(Activity.RESULT_OK, i);
						finish();
						break;
					default:
						videoView.start();
						videoView.pause();
						break;
				}
			}
		});
        
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int error, int extra) {
				Intent i = new Intent();
        		i.putExtra("result", "onErrorListener");
				i.putExtra("error", error);
				i.putExtra("extra", extra);
				i.putExtra("callback", callbackAction);
        		setResult(Activity.RESULT_CANCELED, i);
        		// Returning true marks the error as handled, so the VideoView shows no error
        		// dialog of its own.
        		finish();
        		return true;
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (videoView != null) {
				// The position is saved before pausing so onResume continues from the same point;
				// exceptions during pause or resume are ignored.
				savedPosition = videoView.getCurrentPosition();
				videoView.pause();
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (videoView != null) {
				videoView.seekTo(savedPosition);
				videoView.start();
			}
		} catch (Exception e) {
		}
	}

}
