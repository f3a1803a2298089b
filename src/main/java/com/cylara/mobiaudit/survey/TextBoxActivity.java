package com.cylara.mobiaudit.survey;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import attachments.AttachmentHelper;
import attachments.ResultCallback;
import app.i18n.LocalizationManager;
import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.biometricPromptLockScreen.BiometricPromptLockScreen;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.SessionLog;
import errors.ExceptionFormatter;

/**
 * Returns the trimmed text to the caller through finishWithResult. It finishes on the Done button,
 * the IME Done action, the back key, the keyboard being hidden, or a pause while audio records.
 */
public class TextBoxActivity extends AppCompatActivity implements MyLinearLayout.ResizeListener
{

	/**
	 * Tracker for a virtual keyboard being shown.
	 */
	boolean keyboardShown = false;

	/**
	 * Holds the uptime when the last detected configuration changed event occurred.
	 */
	private long lastConfigChangeTime = 0;

	/**
	 * When set, the next onPause skips the application hook once.
	 */
	private boolean skipPauseHook;

	/**
	 * View holding the text that was entered
	 */
	MyEditText editText;

	/**
	 * Root view that reports layout changes to this activity.
	 */
	MyLinearLayout rootLayout;

	/**
	 * Biometric lock screen of this activity.
	 */
	private BiometricPromptLockScreen lockScreen;

	/**
	 * Set on creation and when the file type chooser returned a selection. Cleared in onResume.
	 */
	private boolean awaitingResult;

	/**
	 * set to true if we already returned results to the caller, irrespective of why/how.
	 */
	private boolean resultSent;

	/**
	 * Helper object to enable attachments in this activity.
	 */
	private AttachmentHelper attachmentHelper;

	/**
	 * Receives a value from the attachment helper and returns it as the result.
	 */
	private ResultCallback resultCallback = new ResultCallback() {
		@Override
		public void onResult(int resultCode, String data) {
			// Replaces the whole text with the helper's value and returns it at once. Any failure
			// is swallowed and the activity stays open.
			try {
				editText.getEditableText().clear();
				editText.getEditableText().append(data);
				finishWithResult();
			} catch (Exception e) {
				// ignored
			}
		}
	};
	private TextView titleView;

	private String localize(String id) {
		return LocalizationManager.getInstance().getStringOrFallback(id);
	}

	private void stopRecording() {
		AudioRecorder audioRecorder = SurveyActivity.audioRecorder;
		if (audioRecorder != null) {
			try {
				audioRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
				AuditLog.discardLog("A RECORD", "Error on stop (pause in comment). " + ExceptionFormatter.format(e));
			}
		}
	}

	private void localizeViews() {
		((Button) findViewById(R.id.buttonDone)).setText(localize("R.string.button_done"));
		((MyEditText) findViewById(R.id.textBox)).setHint(localize("R.string.hint_enter_comment"));
	}

	/**
	 * Write the value and return.
	 */
	public void finishWithResult() {
		// Set first so that onPause, which still runs after finish, does not stop the recorder and
		// send the result a second time.
		resultSent = true;
		Intent data = new Intent("RESULT_ACTION");
		// Trimmed, so "  12 " is returned as "12" and whitespace-only input as an empty string.
		String value = editText.getText().toString().trim();
		data.putExtra("EXTRAKEY_VALUE", value);
		editText.logEmptyEdit();
		setResult(RESULT_OK, data);
		finish();
	}


	/*
	 *
	 * BEGIN CALLBACKS FROM THE ROOT LAYOUT FOR DETECTING A VIRTUAL KEYBOARD
	 *
	 */

	/**
	 * @see MyLinearLayout.ResizeListener#isSettled()
	 */
	@Override
	public boolean isSettled() {
		// A missing input method subtype or mode ends in the catch and counts as not settled.
		try {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			InputMethodSubtype subtype = im.getCurrentInputMethodSubtype();
			// the subtype mode is for example "keyboard", "voice" or "handwriting"

			String mode = subtype.getMode();
			// Only "voice" and "keyboard" count as settled; other modes such as "handwriting" give
			// false.
			return mode.equals("voice") //
					|| mode.equals("keyboard");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @see MyLinearLayout.ResizeListener#onOverflow()
	 */
	@Override
	public void onOverflow() {
		// track that we have a virtual keyboard, if we have a
		// transition from settled to onOverflow afterwards
		keyboardShown = true;
	}

	/**
	 * @see MyLinearLayout.ResizeListener#onSettle()
	 */
	@Override
	public void onSettle() {
		// if the keyboard is hidden we have a transition from onOverflow to settled afterwards
		// if the keyboard has appeared, we simply get another onOverflow

		if (keyboardShown) {
			// ignore layout changes shortly after a configuration change (because of orientation
			// or screen configuration).
			if (lastConfigChangeTime == 0 || SystemClock.uptimeMillis() - lastConfigChangeTime > 1000) {
				// Hiding the keyboard ends the edit. Resizes within 1000 ms of a configuration
				// change are ignored, since rotation also resizes the root. A time of 0 means no
				// change was seen yet.
				finishWithResult();
			}
		}
	}

	/*
	 *
	 *
	 * END CALLBACKS
	 *
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 44442 is handled. Result 14 is passed on to this activity's caller and
		// closes it; 12 marks it as awaiting a result again.
		if (requestCode == MobiAudit.REQUEST_LOCK) {

			if (resultCode == 12) {
				awaitingResult = true;
			} else if (resultCode == 14) {
				setResult(14);
				finish();
			}
		}
		// Called for every request, so other results still reach the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// finishWithResult already calls finish, so super.onBackPressed runs on an activity that
		// is already finishing.
		finishWithResult();
		super.onBackPressed();
	}

	/**
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The keyboard state is unknown after a configuration change. Clearing it and stamping the
		// time keeps the following layout pass from closing the activity.
		keyboardShown = false;
		lastConfigChangeTime = SystemClock.uptimeMillis();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		setContentView(R.layout.textbox_activity);
		localizeViews();
		Intent intent = getIntent();

		String value = intent.getStringExtra("EXTRAKEY_VALUE");
		String title = intent.getStringExtra("EXTRAKEY_TITLE");
		// A missing rule type gives 0, which takes the default branch: plain text, single line
		// only if requested.
		int ruleType = intent.getIntExtra("EXTRAKEY_RULETYPE", 0);
		String stringDone = intent.getStringExtra("EXTRAKEY_STRING_DONE");
		String stringHint = intent.getStringExtra("EXTRAKEY_STRING_HINT");
		boolean singleLine = intent.getBooleanExtra("EXTRAKEY_SINGLE_LINE", false);

		SessionLog.logEvent("C", "");


		// init view vars
		titleView = (TextView) findViewById(R.id.title);
		rootLayout = (MyLinearLayout) findViewById(R.id.root);
		rootLayout.setListener(this);

		// The title is rendered as HTML, so markup in it is formatted, not shown.
		titleView.setText(Html.fromHtml(title));
		editText = (MyEditText) TextBoxActivity.this.findViewById(R.id.textBox);
		editText.setHint(stringHint);

		switch (ruleType) {
			// 4 allows signed decimals; 6 and 21 to 25 allow signed whole numbers. Other types
			// keep the layout's input type.
			case 4:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case 6:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				break;
			default:
				if (singleLine)
					editText.setSingleLine(singleLine);
				break;
		}

		editText.getEditableText().clear();
		editText.getEditableText().append(value);
		try {
			// Puts the cursor after the existing text; failures are ignored.
			editText.setSelection(value.length());
		} catch (Exception e) {
			// ignore
			e.printStackTrace();
		}
		editText.activity = this;
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					finishWithResult();
				}
				// Returning false lets the editor still run its default action handling.
				return false;
			}

		});


		// The keyboard is requested now and again after 200 ms, since a request made before the
		// view has window focus can be ignored.
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.showSoftInput(editText, 0);
			}
		}, 200);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);


		Button buttonDone = (Button) findViewById(R.id.buttonDone);
		buttonDone.setText(stringDone);
		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishWithResult();
			}
		});
		awaitingResult = true;

		// initialize the attachment helper to enable attachments here
		if (ruleType == 26) {
			// Attachments exist only for rule type 26; otherwise attachmentHelper stays null and
			// every use checks for that.
			this.attachmentHelper = new AttachmentHelper(this, resultCallback);
		}

		lockScreen = new BiometricPromptLockScreen(this);

	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		try {
			// Time tracking is best effort; any failure only prints the stack trace.
			SurveyActivity.currentInstance.survey.activeTimeStop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Leaving the screen while audio records stops the recorder and returns the text. Without
		// recording, a pause keeps the activity open.
		if (!resultSent) {
			if (SurveyActivity.audioRecorder != null) {
				stopRecording();
				finishWithResult();
			}
		}
		super.onPause();
		// skipPauseHook suppresses markPauseTime for exactly one pause, then resets.
		if (!skipPauseHook) {
			MobiAuditBaseApplication.markPauseTime();
		} else {
			skipPauseHook = false;
		}
		if (attachmentHelper != null) {
			attachmentHelper.pause();
		}
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// A synthetic down/up pair at (0,0) taps the edit text on every resume, so it takes focus
		// again; the cursor the tap moves to the start is put back where it was.
		int selection = editText.getSelectionEnd();
		editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		editText.setSelection(Math.max(selection, 0));
		super.onResume();
		try {
			SurveyActivity.currentInstance.survey.activeTimeStart();
		} catch (Exception e) {
			// ignore
			e.printStackTrace();
		}

		awaitingResult = false;

		if (attachmentHelper != null) {
			attachmentHelper.resume();
		}

	}


}
