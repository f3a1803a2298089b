package com.cylara.mobiaudit.survey;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import app.i18n.LocalizationManager;
import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;

/**
 * Implements a dialog which allows to choose the file type (image, audio or video) of an attachment.
 */
public class FileChooserDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Set through configure before the view is created; a dialog recreated without it closes.
	 */
	private CaptureAttachmentSettings settings;

	private String getMyString(String id) {
		return LocalizationManager.getInstance().getStringOrFallback(id);
	}
	
	private void setupLayoutStrings(View v) {
		((TextView) v.findViewById(R.id.textView1)).setText(getMyString("filetype_image"));
		((TextView) v.findViewById(R.id.textView2)).setText(getMyString("filetype_audio"));
		((TextView) v.findViewById(R.id.videoView1)).setText(getMyString("filetype_video"));
	}

	/**
	 * Click listener that is set to every choice of the dialog to
	 * allow "selection" of one of the choices
	 */
	View.OnClickListener clickListener;

	/**
	 * Cancel listener passed in configure().
	 */
	DialogInterface.OnCancelListener cancelListener;

	/**
	 * Failure callback passed in configure().
	 */
	String failCallback;

	/**
	 * Question id passed in configure().
	 */
	String qid;

	/**
	 * Success callback passed in configure().
	 */
	String successCallback;




	/**
	 * @return the failure callback
	 */
	public String getFailCallback() {
		return failCallback;
	}

	/**
	 * @return the success callback
	 */
	public String getSuccessCallback() {
		return successCallback;
	}

	/**
	 * @return the question id
	 */
	public String getQid() {
		return qid;
	}

	/**
	 * Call before the dialog is shown; onCreateView relies on clickListener and settings.
	 */
	public void configure(View.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener, String qid, String successCallback, String failCallback, CaptureAttachmentSettings settings) {
		this.clickListener = clickListener;
		this.cancelListener = cancelListener;
		this.qid = qid;
		this.successCallback = successCallback;
		this.failCallback = failCallback;
		this.settings = settings;
	}




	@Override
	public void onClick(View view) {
		// clicks on the choices are handled by clickListener
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		MobiAuditBaseApplication.getInstance().applyCurrentLocale();
		Dialog dialog = new AppCompatDialog(getActivity(),R.style.MyDialogStyle);

		View title = dialog.findViewById(R.id.title);
		if (title != null) {
			title.setVisibility(View.GONE);
		}

		return dialog;

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MobiAuditBaseApplication.getInstance().applyCurrentLocale();
		if (settings == null) {
			// Recreated by the system without configure: there is nothing to choose for, so it closes.
			dismissAllowingStateLoss();
			return null;
		}

		setCancelable(true);
		View v = inflater.inflate(R.layout.file_chooser, container, false);

		setupLayoutStrings(v);
		LinearLayout layoutAudio = (LinearLayout) v.findViewById(R.id.audioLayout);
		// All three layouts share one listener, which tells the choices apart by view id.
		layoutAudio.setOnClickListener(clickListener);
		LinearLayout layoutImage = (LinearLayout) v.findViewById(R.id.imageLayout);
		layoutImage.setOnClickListener(clickListener);
		LinearLayout layoutVideo = (LinearLayout) v.findViewById(R.id.videoLayout);
		layoutVideo.setOnClickListener(clickListener);


		// hide file type options that aren't allowed
		boolean isAllowAudio = settings.isAllowAudio();
		boolean isAllowImage = settings.isAllowImage();
		boolean isAllowVideo = settings.isAllowVideo();
		if (!isAllowAudio) layoutAudio.setVisibility(View.GONE);
		if (!isAllowImage) layoutImage.setVisibility(View.GONE);
		if (!isAllowVideo) layoutVideo.setVisibility(View.GONE);


		// A detached view carrying the id of the only allowed layout lets the shared listener pick
		// that type without user input. The three conditions exclude each other, so at most one
		// fires. With two or three types allowed the user chooses. With none, every option is
		// hidden and nothing is chosen.
		View dummy = new View(getActivity());

		// select the file type right away when only one file type is allowed
		if (isAllowAudio && !isAllowImage && !isAllowVideo) {
			// do audio as only option
			dummy.setId(R.id.audioLayout);
			// This fires while the view is still being created, before the dialog is visible.
			clickListener.onClick(dummy);
		}
		if (!isAllowAudio && isAllowImage && !isAllowVideo) {
			// do image as only option
			dummy.setId(R.id.imageLayout);
			clickListener.onClick(dummy);
		}
		if (!isAllowAudio && !isAllowImage && isAllowVideo) {
			// do video as only option
			dummy.setId(R.id.videoLayout);
			clickListener.onClick(dummy);
		}


		// getDialog is set here because onCreateDialog runs before onCreateView.
		getDialog().setTitle(getMyString("R.string.title_attachment_type"));

		return v;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


}
