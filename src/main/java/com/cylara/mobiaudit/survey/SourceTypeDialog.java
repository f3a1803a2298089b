package com.cylara.mobiaudit.survey;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;

import app.i18n.LocalizationManager;

/**
 * Displays a dialog using which things users want to add:
 * - Record a new audio clip
 * - Search for an already existing audio clip.
 */
public class SourceTypeDialog extends DialogFragment {

  /** Click listener for event handling. */
  View.OnClickListener clickListener;

  private boolean showIcons;
  
  private String getMyString(String id) {
    return LocalizationManager.getInstance().getStringOrFallback(id);
  }
  
  /**
   * Update icons
   * @param v View.
   */
  private void setupIcons(View v) {
    // Icons appear only if setShowIcons(true) was called before the view was created.
    if (showIcons) {
      ImageView iv = (ImageView)v.findViewById(R.id.choose1Image);
      Drawable drawable =  getResources().getDrawable(R.drawable.record_audio);
      iv.setImageDrawable(drawable);
      iv = (ImageView)v.findViewById(R.id.choose2Image);
      drawable =  getResources().getDrawable(R.drawable.ic_files);
      iv.setImageDrawable(drawable);
    }
  }
  
  /**
   * Set the labels.
   *  @param v View.
   */
  private void setupLayoutStrings(View v) {
    // Get strings to use in dialog.
    TextView tv = (TextView)v.findViewById(R.id.choose1Text);
    tv.setText(getMyString("source_type_new"));
    tv = (TextView)v.findViewById(R.id.choose2Text);
    tv.setText(getMyString("source_type_existing"));
  }
  
  /**
   * Save click listener for processing of user events.
   * @param l Listener.
   */
  public void setClickListener(View.OnClickListener l ) {
    // Set this before the dialog is shown; it is attached to both rows in onCreateView.
    clickListener = l;
  }
  
  /**
   * Should we show icons ?
   * @param show Flag
   */
  public void setShowIcons(boolean show) {
    showIcons = show;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The locale is applied first so the localized strings come out in the selected language.
    MobiAuditBaseApplication.getInstance().applyCurrentLocale();     
    Dialog result = new AppCompatDialog(getActivity(), R.style.MyDialogStyle);

    View title = result.findViewById(R.id.title);
    // Any built-in title view is hidden; a title is still set in onCreateView.
    if (title != null) {
      // Hide the title view if present.
      title.setVisibility(View.GONE);
    }
    
    return result;
  }
  
  
  @Override 
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    MobiAuditBaseApplication.getInstance().applyCurrentLocale();     
    setCancelable(true);
    View v = inflater.inflate(R.layout.source_type_chooser, container, false);
    
    // The handler switches on these two row ids: the first row records, the second picks existing
    // files.
    LinearLayout button1Handler = (LinearLayout)v.findViewById(R.id.choose1Layout);
    button1Handler.setOnClickListener(clickListener);
    LinearLayout button2Handler = (LinearLayout)v.findViewById(R.id.choose2Layout);
    button2Handler.setOnClickListener(clickListener);
    
    setupLayoutStrings(v);
    setupIcons(v);
    
    getDialog().setTitle(getMyString("title_source_type"));
    return v;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }
}
