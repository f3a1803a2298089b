/*
 * Shows a dialog holding a title, a WebView page and a dismiss button. newInstance stores the page
 * URL and title in static fields, and onCreateView reads them later to fill the title and load the
 * page. onCreateDialog supplies a titleless dialog window. onCreateView sizes the content to 85%
 * of the activity window, capped by dimension resources, and turns on JavaScript. It also
 * registers a script bridge named MobiAudit whose tour call comes back into startTour. Any
 * configuration change dismisses the dialog rather than re-laying it out.
 */
package com.cylara.mobiaudit.belrivio;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;

import app.i18n.LocalizationManager;

public class UserGuideDialogFragment extends DialogFragment {
	
	/**
	 * Static, so every instance shares the values from the most recent newInstance call, including
	 * a fragment recreated by the system.
	 */
	public static String url ="";
	public static String title = "";
	
	private String getMyString(String key){
	   return LocalizationManager.getInstance().getStringOrFallback(key);		
	}

	public static UserGuideDialogFragment newInstance(String url, String title) {
		UserGuideDialogFragment.url = url;
		UserGuideDialogFragment.title = title;
		return new UserGuideDialogFragment();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The dialog size is computed once from the window in onCreateView, so the dialog is
		// closed instead of kept at a size that no longer fits.
		dismiss();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		MobiAuditBaseApplication.getInstance().applyCurrentLocale();
		Dialog d = new AppCompatDialog(getActivity(),  R.style.MyDialogNoTitleStyle);
		// Hides a view with the title id if the dialog has one, since the caption is shown in
		// dialog_title instead.
		View title = d.findViewById(R.id.title);
		if (title != null) title.setVisibility(View.GONE);
		return d;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.userguide_dialog, container, false);
		Resources resources = getResources();

		int max_w = resources.getDimensionPixelSize(R.dimen.dialog_userguide_max_width);
		int max_h = resources.getDimensionPixelSize(R.dimen.dialog_userguide_max_height);
		Window w = getActivity().getWindow();

		int screen_w = w.getDecorView().getWidth();
		int screen_h = w.getDecorView().getHeight();

		// Example: a 1080x1920 decor view gives 918x1632, and each side is then cut to its max
		// dimension if larger; a decor view not yet laid out reports 0, giving 0.
		int w1 = (int)(screen_w * 0.85);
		int h1 = (int)(screen_h * 0.85);

		w1 = (w1 <= max_w) ? w1 : max_w;
		h1 = (h1 <= max_h) ? h1 : max_h;
		
		root.findViewById(R.id.root).setLayoutParams(new LinearLayout.LayoutParams(w1, h1));
		
		
		setupLayoutStrings(root);
		
		TextView txtTitle = (TextView) root.findViewById(R.id.dialog_title); 
		txtTitle.setText(title);

		WebView wv = (WebView) root.findViewById(R.id.webView1);
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		int apiVersion = Build.VERSION.SDK_INT;
		
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		if (MobiAuditBaseApplication.isTestBuild() && apiVersion >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.clearCache(true);
		// Page script reaches UserGuideDialogJSStuff under the name MobiAudit; its takeATour call
		// ends in startTour below.
		wv.addJavascriptInterface(new UserGuideDialogJSStuff(this), "MobiAudit");
		wv.loadUrl(url);
		
		Button btn = (Button) root.findViewById(R.id.errorDialogDismiss);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return root;
	}
	
	private void setupLayoutStrings(View root) {
		Button dismiss = (Button) root.findViewById(R.id.errorDialogDismiss);
		// The key is looked up as a plain string in LocalizationManager, not as an Android
		// resource id.
		dismiss.setText(getMyString("R.string.button_dismiss"));
	}

	/**
	 * Casts the host activity, so this throws ClassCastException unless the dialog is shown from a
	 * MobiAudit activity.
	 */
	protected void startTour() {
		((MobiAudit)getActivity()).startDemoTour();
	}
	
}
