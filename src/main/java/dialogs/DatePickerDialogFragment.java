/*
 * Wraps a platform DatePickerDialog in a DialogFragment. The caller passes listeners and the
 * starting date to setup before showing it. onCreateDialog builds the picker, with the app's theme
 * from Lollipop on, and adds cancel and clear buttons with localized labels. Cancel-button clicks
 * and back-key releases go to the cancel listener with a null dialog, and outside touches do not
 * dismiss it.
 */
package dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;

import java.util.Calendar;
import java.util.Locale;

import app.i18n.LocalizationManager;

/**
 * Listeners and the date live only in fields filled by setup() (after a recreation, from a
 * listening activity); nothing here is written to saved state.
 */
public class DatePickerDialogFragment extends DialogFragment {
    /**
     * The keys passed are literal strings such as "R.string.button_cancel", resolved by
     * LocalizationManager rather than by Android resource ids.
     */
    private String getMyString(String key) {
        return LocalizationManager.getInstance().getStringOrFallback(key);
    }

    DatePickerDialog.OnDateSetListener dateSetListener;
    DialogInterface.OnCancelListener cancelListener;
    DialogInterface.OnClickListener clearListener;
    /**
     * The month is zero-based, as Calendar and DatePickerDialog expect, so 0 is January.
     */
    int year, month, day;

    public void setup(DatePickerDialog.OnDateSetListener dateSetListener, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnClickListener clearListener, int year, int month, int day) {
        this.dateSetListener = dateSetListener;
        this.year = year;
        this.month = month;
        this.day = day;
        this.cancelListener = cancelListener;
        this.clearListener = clearListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();
        // Recreated by the system, setup is not called again: an activity that listens to the
        // picker (SurveyActivity, which keeps its callbacks) takes its results again. The picker
        // shows the values it saved.
        if (cancelListener == null && getActivity() instanceof DatePickerDialog.OnDateSetListener
                && getActivity() instanceof DialogInterface.OnCancelListener) {
            // Passes null as the clear listener, so a recreated picker has no clear callback.
            setup((DatePickerDialog.OnDateSetListener) getActivity(), (DialogInterface.OnCancelListener) getActivity(), null, year, month, day);
        }
        DatePickerDialog dialog;

        // If building the picker with the stored date throws, it retries with today's date from a
        // US-locale Calendar, and if that throws too, with 0, 0, 0.
        try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
        } else {
            dialog = new DatePickerDialog(getActivity(), R.style.DateTimePickerDialogStyle, dateSetListener, year, month, day);
        }

        } catch (Exception ex)
        {
            try {
                Calendar c = Calendar.getInstance(Locale.US);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    dialog = new DatePickerDialog(getActivity(), dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                } else {
                    dialog = new DatePickerDialog(getActivity(), R.style.DateTimePickerDialogStyle, dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                }
            } catch (Exception ex2) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    dialog = new DatePickerDialog(getActivity(), dateSetListener, 0, 0, 0);
                } else {
                    dialog = new DatePickerDialog(getActivity(), R.style.DateTimePickerDialogStyle, dateSetListener, 0, 0, 0);
                }
            }
        }

        // The button needs an OnClickListener, so cancelButtonListener adapts the click into
        // cancelListener.onCancel(null).
        dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getMyString("R.string.button_cancel"), cancelButtonListener);
        dialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getMyString("R.string.button_clear"), clearListener);

        // Back and outside touches do not cancel, so the cancel listener set just below fires only
        // on an explicit cancel(). Back is reported through the key listener instead.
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
