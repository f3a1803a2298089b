/*
 * Wraps a platform TimePickerDialog in a DialogFragment. The caller passes listeners and the
 * starting time to setup before showing it. onCreateDialog builds the picker with the device's 12
 * or 24 hour setting and adds cancel and clear buttons with localized labels. Cancel-button clicks
 * and back-key releases go to the cancel listener with a null dialog, and outside touches do not
 * dismiss it.
 */
package dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;

import app.i18n.LocalizationManager;

public class TimePickerDialogFragment extends DialogFragment {
    private String getMyString(String key) {
        return LocalizationManager.getInstance().getStringOrFallback(key);
    }

    TimePickerDialog.OnTimeSetListener timeSetListener;
    DialogInterface.OnCancelListener cancelListener;
    DialogInterface.OnClickListener clearListener;
    /**
     * The hour is 0 to 23 whatever the display mode, as TimePickerDialog expects.
     */
    int hour, minute;

    public void setup(TimePickerDialog.OnTimeSetListener timeSetListener, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnClickListener clearListener, int hour, int minute) {
        this.timeSetListener = timeSetListener;
        this.hour = hour;
        this.minute = minute;
        this.cancelListener = cancelListener;
        this.clearListener = clearListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();
        // Recreated by the system, setup is not called again: an activity that listens to the
        // picker (SurveyActivity, which keeps its callbacks) takes its results again. The picker
        // shows the values it saved.
        if (cancelListener == null && getActivity() instanceof TimePickerDialog.OnTimeSetListener
                && getActivity() instanceof DialogInterface.OnCancelListener) {
            // Passes null as the clear listener, so a recreated picker has no clear callback.
            setup((TimePickerDialog.OnTimeSetListener) getActivity(), (DialogInterface.OnCancelListener) getActivity(), null, hour, minute);
        }
        TimePickerDialog dialog;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // is24HourFormat makes the picker follow the device's clock setting.
            dialog = new TimePickerDialog(getActivity(), timeSetListener, hour, minute, DateFormat.is24HourFormat(getActivity()));
        } else {
            dialog = new TimePickerDialog(getActivity(), R.style.DateTimePickerDialogStyle, timeSetListener, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        // The button needs an OnClickListener, so cancelButtonListener adapts the click into
        // cancelListener.onCancel(null).
        dialog.setButton(TimePickerDialog.BUTTON_NEGATIVE, getMyString("R.string.button_cancel"), cancelButtonListener);
        dialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, getMyString("R.string.button_clear"), clearListener);

        // Back and outside touches do not cancel, so the cancel listener set below fires only on
        // an explicit cancel().
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnCancelListener(cancelListener);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is reported once, on its release, with a null dialog. Returning false
                // still lets the dialog handle the key.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && cancelListener != null) {
                    cancelListener.onCancel(null);
                }
                return false;
            }
        });

        return dialog;
    }

    /**
     * Reads cancelListener at click time, so it sees the listener that setup stored after this
     * field was created.
     */
    protected DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (cancelListener != null) {
                cancelListener.onCancel(null);
            }
        }
    };
}
