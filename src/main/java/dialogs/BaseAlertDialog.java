/*
 * Builds an AlertDialog fragment whose title, message and button labels belong to each instance,
 * while the positive and negative click listeners are static and shared by every instance. The
 * labels are written to saved state in onSaveInstanceState and read back in onCreateDialog when a
 * recreated fragment has lost them. The listeners are not saved; each dialog gets whichever
 * listeners are set when it is built.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;

/**
 * Displays a basic alert dialog
 */
public class BaseAlertDialog extends DialogFragment {
    public BaseAlertDialog() {
    }

    public static String defaultTitle;

    public static String getDefaultTitle() {
        return defaultTitle;
    }

    public static BaseAlertDialog create() {
        return new BaseAlertDialog();
    }

    public static void setDefaultTitle(String title) {
        defaultTitle = title;
    }

    /**
     * Shared by all instances. The builder receives this reference when a dialog is built, so
     * changing it later does not affect a dialog that is already showing.
     */
    static DialogInterface.OnClickListener defaultPositiveListener;

    /**
     * Also called from onCancel, so a back press or outside touch reports to the same listener as
     * the cancel button.
     */
    static DialogInterface.OnClickListener defaultNegativeListener;

    public static void setDefaultNegativeListener(DialogInterface.OnClickListener listener) {
        defaultNegativeListener = listener;
    }

    public static void setDefaultPositiveListener(DialogInterface.OnClickListener listener) {
        defaultPositiveListener = listener;
    }

    // Message to use as the title
    String title;

    // Message to use as the message
    String message;

    // Defaults to "Confirm"
    String okButton = "Confirm";

    // Defaults to "Cancel";
    String cancelButton = "Cancel";

    public void setCancelButton(String label) {
        cancelButton = label;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOkButton(String label) {
        okButton = label;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (defaultNegativeListener != null) {
            // The which argument here is the fragment's id, not the BUTTON_NEGATIVE value the
            // negative button passes, so a shared listener sees different values for the two
            // paths.
            defaultNegativeListener.onClick(dialog, this.getId());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();
        // A null title is taken to mean the fields were lost when the fragment was rebuilt through
        // its no-argument constructor. A dialog given no title on purpose also passes this check,
        // but then only reloads the values it saved.
        if (savedInstanceState != null && title == null) {
            // The texts were lost, restore them from the saved state
            title = savedInstanceState.getString("TITLE");
            message = savedInstanceState.getString("MESSAGE");
            okButton = savedInstanceState.getString("OKBUTTON");
            cancelButton = savedInstanceState.getString("CANCELBUTTON");
        }

        // Html.fromHtml lets the message carry markup such as <b> or <br/>.
        Dialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle).setTitle(title)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(okButton, defaultPositiveListener)
                .setNegativeButton(cancelButton, defaultNegativeListener)
                .show();

        // DialogFragment applies its own cancelable flag to the dialog it owns, so both flags are
        // cleared here.
        if (cancelButton == null) {
            // If there's no cancel button, then don't cancel it
            alertDialog.setCancelable(false);
            this.setCancelable(false);
        }

        return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read in onCreateDialog. A null cancel label is saved as null,
        // which keeps a restored dialog non-cancelable.
        outState.putString("TITLE", title);
        outState.putString("MESSAGE", message);
        outState.putString("OKBUTTON", okButton);
        outState.putString("CANCELBUTTON", cancelButton);

        super.onSaveInstanceState(outState);
    }

}
