/*
 * Shows a non-cancelable, indeterminate ProgressDialog inside a DialogFragment. The message is set
 * through setMessage, saved to instance state and restored on recreation. The static
 * createProgressDialog builds and shows such a dialog directly, without a fragment.
 */
package dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;

public class ProgressDialogFragment extends DialogFragment {
    /**
     * Create a progress dialog and show it
     */
    @Deprecated
    public static ProgressDialog createProgressDialog(Context c, String message) {
        // Before Lollipop the default theme is used; from Lollipop on, the app's dialog style is
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ProgressDialog pd = ProgressDialog.show(c, "", message, true);
            pd.setCancelable(false);
            pd.show();
            return pd;
        } else {
            ProgressDialog dialog = new ProgressDialog(c, R.style.MyDialogStyle);
            dialog.setTitle("");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage(message);
            dialog.show();
            return dialog;
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    String message;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();
        if (savedInstanceState != null) {
            // A restored message replaces the field, which the no-argument constructor leaves null
            // on recreation.
            message = savedInstanceState.getString(EXTRAKEY_VALUE);
        }

        Dialog pd = createProgressDialog(getActivity(), message);
        // Back and outside touches are both disabled, so only code can dismiss it.
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);

        return pd;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRAKEY_VALUE, message);

        super.onSaveInstanceState(outState);
    }

    final static String EXTRAKEY_VALUE = "EXTRAKEY_VALUE";

}
