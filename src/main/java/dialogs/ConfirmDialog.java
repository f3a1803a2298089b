/*
 * Shows a custom-layout confirmation with a title, an HTML message, an OK button, an optional
 * cancel button and an optional checkbox that must be ticked before OK is enabled. Every text
 * lives in the arguments Bundle, so texts survive recreation. The setters write into that same
 * Bundle, so they work only on a fragment built by newInstance, newInstanceWithCheckbox or create.
 * Results go to two ConfirmListener slots: one from setListener or the hosting activity, and one
 * from the target fragment. Both are told before the dialog dismisses. Back and outside touches do
 * not close it.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;

/**
 * Dialog used to confirm (or cancel)
 */
public class ConfirmDialog extends DialogFragment {
    /**
     * Text colour of an enabled OK button; filled in onCreateView together with grayColor.
     */
    private int accentColor;

    /**
     * Kept as a field because the checkbox listener changes it through updateOkButton after
     * onCreateView has returned.
     */
    private Button okButton;
    private int grayColor;
    /**
     * Holds the listener from setListener or, when none was set before onCreate, the hosting
     * activity if it implements ConfirmListener. It is not saved, so after recreation only the
     * activity lookup can fill it.
     */
    private ConfirmListener activityListener;
    /**
     * Filled only inside the lookup in onCreate, so a dialog that was given a listener through
     * setListener before onCreate never reports to its target fragment.
     */
    private ConfirmListener targetListener;
    /**
     * Computed in onCreateDialog and read in onCreateView. This relies on DialogFragment building
     * the dialog before it inflates the view.
     */
    private int dialogWidth;

    public ConfirmDialog() {
    }

    private static String defaultTitle;
    /**
     * Read when OK is clicked by the listener that create() installs, so it reflects the value at
     * click time.
     */
    private static DialogInterface.OnClickListener defaultPositiveListener;

    public static String getDefaultTitle() {
        return defaultTitle;
    }

    public static void setDefaultTitle(String title) {
        defaultTitle = title;
    }

    public static void setDefaultPositiveListener(DialogInterface.OnClickListener listener) {
        defaultPositiveListener = listener;
    }

    /**
     * A dialog whose texts are set one by one before it is shown. OK reports to the default
     * positive listener as it is when the button is pressed.
     */
    public static ConfirmDialog create() {
        // The cancel label starts null, so no cancel button appears until setCancelButton is
        // called.
        ConfirmDialog dialog = newInstance(null, "", null, null);
        dialog.setListener(new ConfirmListener() {
            @Override
            public void onCancelled(ConfirmDialog dialog) {
            }

            @Override
            public void onConfirmed(ConfirmDialog dialog) {
                if (defaultPositiveListener != null) {
                    // Passes the fragment's Dialog and BUTTON_POSITIVE so the callback looks like
                    // a positive click on an AlertDialog.
                    defaultPositiveListener.onClick(dialog.getDialog(), DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        return dialog;
    }

    public void setTitle(String title) {
        // getArguments() is null on a fragment made with the bare constructor. Values take effect
        // only if they are set before onCreateView reads them.
        getArguments().putString(ARG_TITLE, title);
    }

    public void setMessage(String message) {
        getArguments().putString(ARG_MESSAGE, message);
    }

    public void setOkButton(String label) {
        getArguments().putString(ARG_OK_BUTTON, label);
    }

    public void setCancelButton(String label) {
        getArguments().putString(ARG_CANCEL_BUTTON, label);
    }

    // A bunch of static factory functions
    public static ConfirmDialog newInstance(String title, String message, String okButton, String cancelButton) {
        return newInstanceWithCheckbox(title, message, okButton, cancelButton, null);
    }

    /**
     * A null checkboxLabel means no checkbox and an OK button that starts enabled. Any non-null
     * label makes OK start disabled.
     */
    public static ConfirmDialog newInstanceWithCheckbox(String title, String message, String okButton, String cancelButton, String checkboxLabel) {
        Bundle args = new Bundle();

        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_OK_BUTTON, okButton);
        args.putString(ARG_CANCEL_BUTTON, cancelButton);
        args.putString(ARG_CHECKBOX_TEXT, checkboxLabel);

        ConfirmDialog fragment = new ConfirmDialog();
        fragment.setArguments(args);

        return fragment;
    }

    private void updateOkButton(boolean confirmIsEnabled) {
        okButton.setEnabled(confirmIsEnabled);
        // The text colour mirrors the enabled state, for example gray while the checkbox is
        // unticked.
        okButton.setTextColor(confirmIsEnabled ? accentColor : grayColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is skipped when setListener has already supplied a listener, which also skips the
        // target fragment lookup.
        if (activityListener == null) {
            FragmentActivity act = getActivity();
            if (act instanceof ConfirmListener) {
                this.activityListener = (ConfirmListener) act;
            }

            if (getTargetFragment() != null) {
                Fragment targetFragment = getTargetFragment();

                if (targetFragment instanceof ConfirmListener) {
                    targetListener = (ConfirmListener) targetFragment;
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();
        // Uses a no-title style, and any window title view is hidden below, because the layout
        // draws its own title.
        Dialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);

        int maxWidthFromDimens = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_confirm);
        int widthPercent90 = (int) (getActivity().getWindow().getDecorView().getWidth() * 0.90d);
        // The width is the smaller of 90% of the activity's window and the dimension. Example: a
        // 1080 px window gives 972. If the dimension is 800 px, the final width is 800.
        int finalWidth = (widthPercent90 <= maxWidthFromDimens) ? widthPercent90 : maxWidthFromDimens;

        dialog.getWindow().setLayout(finalWidth, WindowManager.LayoutParams.WRAP_CONTENT);

        dialogWidth = finalWidth;
        View mainTitle = dialog.findViewById(R.id.title);

        if (mainTitle != null)
            mainTitle.setVisibility(View.GONE);

        // Paired with setCancelable(false) in onCreateView, since the fragment's own flag is what
        // DialogFragment applies to the dialog.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        setCancelable(false);

        accentColor = getResources().getColor(R.color.color_accent);
        grayColor = getResources().getColor(R.color.color_maj_gray_button);
        // Read from the arguments each time the view is built, so a recreated dialog shows the
        // same texts.
        String title = getArguments().getString(ARG_TITLE);
        String message = getArguments().getString(ARG_MESSAGE);
        String okButtonLabel = getArguments().getString(ARG_OK_BUTTON);
        String cancelButtonLabel = getArguments().getString(ARG_CANCEL_BUTTON);
        String checkLabel = getArguments().getString(ARG_CHECKBOX_TEXT);

        // Instantiate a DialogView
        View v = layoutInflater.inflate(R.layout.confirm_dialog, viewGroup, false);

        okButton = v.findViewById(R.id.buttonOk);
        Button cancelButton = v.findViewById(R.id.buttonCancel);
        CheckBox checkBox = v.findViewById(R.id.checkBox);
        TextView titleTv = v.findViewById(R.id.dialog_title);
        TextView body = v.findViewById(R.id.message);

        titleTv.setText(title);

        if (message != null) {
            // Html.fromHtml folds plain line breaks into spaces. Replacing them with <br/> turns
            // "a\nb" into two lines.
            message = message.replace("\n", "<br/>");
        }

        body.setText(Html.fromHtml(message));
        okButton.setText(okButtonLabel);

        if (cancelButtonLabel != null) {
            cancelButton.setText(cancelButtonLabel);
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        // Unticking the box disables OK again.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                updateOkButton(checked);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity listener (when there is one) is told first, then the target
                // fragment. The dialog is dismissed only after both have run.
                if (activityListener != null) {
                    activityListener.onConfirmed(ConfirmDialog.this);
                }

                if (targetListener != null) {
                    targetListener.onConfirmed(ConfirmDialog.this);
                }

                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activityListener != null) {
                    // Same order as OK: the activity listener first, then the target fragment,
                    // then dismiss.
                    activityListener.onCancelled(ConfirmDialog.this);
                }

                if (targetListener != null) {
                    targetListener.onCancelled(ConfirmDialog.this);
                }

                dismiss();
            }
        });

        // Sets the starting OK state: enabled when there is no checkbox, disabled until it is
        // ticked when there is one.
        if (checkLabel == null) {
            updateOkButton(true);
            checkBox.setVisibility(View.GONE);
        } else {
            updateOkButton(false);
            checkBox.setText(checkLabel);
        }

        if (cancelButtonLabel == null) {
            cancelButton.setVisibility(View.GONE);
        }

        // Matches the title to the dialog width so that long titles wrap inside it.
        titleTv.setWidth(dialogWidth);
        return v;
    }

    // Helpful constants (for passing arguments and keys)
    private static final String ARG_TITLE = "ARG_TITLE";
    /**
     * Keys into the arguments Bundle, shared by the factories, the setters and onCreateView.
     */
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_OK_BUTTON = "ARG_OK_BUTTON";
    private static final String ARG_CANCEL_BUTTON = "ARG_CANCEL_BUTTON";
    private static final String ARG_CHECKBOX_TEXT = "ARG_CHECKBOX_TEXT";

    /**
     * If called before onCreate, this stops the activity lookup. If called later, it replaces the
     * listener found there. It is not kept across recreation.
     */
    public void setListener(ConfirmListener listener) {
        this.activityListener = listener;
    }

    /**
     * Implemented by an activity, a target fragment or a listener passed to setListener.
     */
    public interface ConfirmListener {
        void onCancelled(ConfirmDialog dialog);

        void onConfirmed(ConfirmDialog dialog);
    }
}
