/*
 * Shows the Google Play services error dialog for the error code and request code that
 * setErrorArguments stores in the fragment's arguments before the fragment is shown.
 */
package dialogs;

import com.google.android.gms.common.GooglePlayServicesUtil;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cylara.mobiaudit.MobiAuditBaseApplication;


/**
 * Shows the error dialog for a stored error code and request code
 */
public final class ErrorDialog extends DialogFragment {
    /**
     * Replaces any earlier arguments. This must run before the fragment's state is saved, because
     * setArguments is refused after that.
     */
    public void setErrorArguments(int errorCode, int requestCode) {
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt("errorCode", errorCode);
        args.putInt("requestCode", requestCode);

        this.setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();
        FragmentActivity act = getActivity();

        Bundle args = getArguments();
        // getInt returns 0 for a missing key.
        int errorCode = args.getInt("errorCode");
        int requestCode = args.getInt("requestCode");

        // The request code comes back to the activity when the resolution screen returns its
        // result.
        return GooglePlayServicesUtil.getErrorDialog(errorCode, act, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Any exception from starting the resolution activity is printed and not rethrown, so a
        // failed launch does not crash the dialog.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

 }
