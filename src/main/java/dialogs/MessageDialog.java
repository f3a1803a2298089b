/*
 * Shows an AlertDialog with a title, an HTML message and one OK button with no listener, so OK
 * simply closes it. When an Exception is attached through setError, a "more" view is added whose
 * click goes to ErrorMoreClickListener to show and copy the formatted error. Title, message and OK
 * label are saved and replace the fields on recreation; the exception is not saved, so the more
 * view is absent after recreation.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;

import app.i18n.LocalizationManager;

public class MessageDialog extends DialogFragment {
    String title = "";
    String message = "";
    /**
     * Null means a localized OK label is picked in onCreateDialog.
     */
    String okButton = null;

    Exception error = null;

    private String getMyString(String string) {
        return LocalizationManager.getInstance().getStringOrFallback(string);
    }

    public static MessageDialog create() {
        return new MessageDialog();
    }

    public void setError(Exception ex) {
        error = ex;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public void setOkButton(String label) {
        okButton = label;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();
        if (okButton == null) {
            // The default is filled in before the restore step, so a label restored from saved
            // state overrides it.
            okButton = getMyString("R.string.button_ok");
        }

        if (savedInstanceState != null) {
            message = savedInstanceState.getString(BUNDLEKEY_MESSAGE);
            okButton = savedInstanceState.getString(BUNDLEKEY_OKBUTTON);
            title = savedInstanceState.getString(BUNDLEKEY_TITLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setMessage(Html.fromHtml(message))
                .setCancelable(true)
                .setPositiveButton(okButton, null)
                .setTitle(title);

        AlertDialog ad = builder.create();

        if (error != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The cast requires the root of dialog_more to be a TextView.
            TextView moreButton = (TextView) inflater.inflate(R.layout.dialog_more, null);
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setText(getMyString("ma_error_more"));
            // ErrorMoreClickListener reads this tag and ignores views whose tag is not an
            // Exception.
            moreButton.setTag(error);
            moreButton.setOnClickListener(new ErrorMoreClickListener(getActivity()));

            // setView places the more view in the custom area below the message.
            ad.setView(moreButton);
        }
        return ad;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLEKEY_MESSAGE, message);
        outState.putString(BUNDLEKEY_OKBUTTON, okButton);
        outState.putString(BUNDLEKEY_TITLE, title);

        super.onSaveInstanceState(outState);
    }

    final static String BUNDLEKEY_MESSAGE = "BUNDLEKEY_MESSAGE";

    final static String BUNDLEKEY_OKBUTTON = "BUNDLEKEY_OKBUTTON";

    final static String BUNDLEKEY_TITLE = "BUNDLEKEY_TITLE";
}
