/*
 * Shows sync errors in a dialog with one row for each key of the error map. newInstance puts the
 * errors and title in static fields, not in fragment arguments, so onCreate and onCreateDialog
 * read them from there. A fragment restored after the process died finds the map null and
 * dismisses itself before any dialog is built. Each row joins its items' text with HTML line
 * breaks. It adds a "more" link only when the group's last item has a throwable other than the two
 * authentication-failure messages, and the link's tag carries that throwable to
 * ErrorMoreClickListener.
 */
package com.cylara.mobiaudit;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import app.i18n.LocalizationManager;
import app.sync.ErrorItem;
import dialogs.ErrorMoreClickListener;

import com.NEWmobiAudit.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ErrorDialogFragment extends DialogFragment {

    public static String dialogTitle = "";
    /**
     * Static, so it lives only as long as the process and is shared by every instance; onCreate
     * takes null as the sign of a restore after process death.
     */
    public static HashMap<String,ArrayList<ErrorItem>> errorsByKey;
    
    private View.OnClickListener moreClickListener;

    private String getMyString(String key) {
        return LocalizationManager.getInstance().getStringOrFallback(key);
    }

    /**
     * Assigns the shared static fields before returning, so calling it again replaces the errors
     * and title for any instance that builds its dialog later.
     */
    static ErrorDialogFragment newInstance(HashMap<String,ArrayList<ErrorItem>> errors,String textTitle) {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        
        errorsByKey = errors;
        dialogTitle = textTitle;
        
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after the process was gone: the errors went with it, so the dialog goes too.
        if (errorsByKey == null) {
            // With showsDialog off, no dialog is built, so onCreateDialog never iterates the null
            // map.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Applies the app's chosen locale before inflating, so layout resources resolve in it.
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();

        Dialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);


        dialog.setContentView(R.layout.errors_dialog);

        TextView titleView = (TextView)dialog.findViewById(R.id.dialog_title);

        titleView.setText(dialogTitle);

        dialog.setCancelable(true);

        View titleContainer = dialog.findViewById(R.id.title);

        if (titleContainer != null) {
            titleContainer.setVisibility(View.GONE);
        }
        
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();        

        moreClickListener = new ErrorMoreClickListener(getActivity());

        ViewGroup contentContainer = (ViewGroup)dialog.findViewById(R.id.errorDialogContent);
        
        int index = 0;
        // HashMap iteration order is unspecified, so rows do not follow insertion order.
        for(String k : errorsByKey.keySet().toArray(new String[0])) {
        	boolean first = true;
        	
        	String text = "";
        	
        	Throwable errorObject = null;

        	// errorObject ends up as the last item's throwable; for items [A with an error, B
        	// without], text is "A<br/>B" and errorObject is null, so no "more" link is shown.
        	for (ErrorItem errorItem : errorsByKey.get(k)) {
	            text = text + (first ? "" : "<br/>") + errorItem;
	      
	            errorObject = errorItem.getError();
	            
	            first = false;
            }
        	
        	View itemLayout = dialog.getLayoutInflater().inflate(R.layout.error_dialog_item, contentContainer, false);
        	
        	((TextView)itemLayout.findViewById(R.id.error_text)).setText(Html.fromHtml(text));
        	
        	TextView moreView = (TextView)itemLayout.findViewById(R.id.more);
        	
        	if (errorObject != null && !"ERROR_AUTHENTIVATION_FAILURE".equals(errorObject.getMessage()) && 
        			!"ERROR_AUTHENTIVATION_FAILURE_BLOCKED".equals(errorObject.getMessage())) {
        		moreView.setVisibility(View.VISIBLE);
        		moreView.setText(getMyString("ma_error_more"));
        		// The single shared listener finds out which error was tapped from this tag.
        		moreView.setTag(errorObject);
        		moreView.setOnClickListener(moreClickListener);
        	}
        	else {
        		moreView.setVisibility(View.GONE);
        	}
        	
        	// the first item has no separator
        	if (index == 0) {
        		itemLayout.findViewById(R.id.sep).setVisibility(View.GONE);
        	}
        	
        	contentContainer.addView(itemLayout);

            index++;
        }
        
        
        ((Button)dialog.findViewById(R.id.errorDialogDismiss)).setText(getMyString("R.string.button_dismiss"));
        
        dialog.findViewById(R.id.errorDialogDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               ErrorDialogFragment.this.dismiss();
            }
        });

        // use 90% of the screen width for the dialog, capped at the maximum width
        int maxSize = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
        // A decor view 1080 px wide gives 972 px, which is then cut to the maximum dimension if
        // that is smaller.
        int width = (int)(0.9 * ErrorDialogFragment.this.getActivity().getWindow().getDecorView().getWidth());

        if (width > maxSize) {
            width = maxSize;
        }

        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }
}
