/*
 * Shows an AlertDialog around an EditText prefilled with the default value from the arguments. The
 * result goes to the hosting activity if it implements InputListener: onInputConfirmed gets the
 * typed text and this fragment's tag, and onInputCancelled reports the negative button. Texts come
 * from arguments set by newInstance. The typed text is saved to instance state and preferred over
 * the default on recreation. allowDecimal is a plain field and is not saved, so it is false again
 * after recreation.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;

public class InputDialog extends DialogFragment {
    /**
     * Read only in onCreateDialog, so it must be set before the dialog is built.
     */
    public boolean allowDecimal = false;
    public boolean allowEmpty = false;
    /**
     * Created in onCreateDialog and read later by the positive button and onSaveInstanceState.
     */
    EditText input;

    // Static factory function
    public static InputDialog newInstance(String title,
                                          String message, String yesText, String noText, String defaultValue) {
        InputDialog f = new InputDialog();

        // Supply the texts as arguments.
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("message", message);
        args.putString("yes", yesText);
        args.putString("no", noText);
        args.putString("value", defaultValue);

        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();
        String title;
        String message;
        String yesText;
        String noText;
        String defVal;

        title = getArguments().getString("title");
        message = getArguments().getString("message");
        yesText = getArguments().getString("yes");
        noText = getArguments().getString("no");
        defVal = getArguments().getString("value");

        if (savedInstanceState != null) {
            // We might have lost the value of this item, so the real instance of it
            // isn't in the arguments.  Reload it from here
            String val = savedInstanceState.getString("value");
            // Typed text wins over the default. Example: default "5", user types "12", the screen
            // rotates, and the field shows "12".
            if (val != null)
                defVal = val;
        }

        input = new EditText(getActivity());
        // Decimal mode allows digits with a decimal point. Otherwise the field takes free text and
        // capitalizes sentences.
        input.setInputType(allowDecimal ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        input.setSingleLine(false);
        input.setText(defVal);
        input.requestFocus();

        int marginBothSides = getResources().getDimensionPixelSize(R.dimen.dialog_text_box_margin);
        int maxInputWidth = getResources().getDimensionPixelSize(R.dimen.dialog_text_box_max_width);
        int maxWidthPercent80 = (int) (getActivity().getWindow().getDecorView().getWidth() * 0.80d);
        // The width is the smaller of 80% of the activity's window and the maximum dimension.
        // Example: a 1000 px window gives 800, and a 600 px maximum makes it 600.
        int width = (maxWidthPercent80 <= maxInputWidth) ? maxWidthPercent80 : maxInputWidth;

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setTitle(title)
                .setMessage(Html.fromHtml(message))
                .setNegativeButton(noText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is looked up at click time, so after recreation the new
                        // activity receives the callback.
                        FragmentActivity act = getActivity();
                        if (act instanceof InputListener) {
                            ((InputListener) act).onInputCancelled();
                        }
                    }
                })
                .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FragmentActivity act = getActivity();
                        if (act instanceof InputListener) {
                            // The fragment tag passed along lets one activity tell several input
                            // dialogs apart.
                            String value = input.getText().toString();
                            ((InputListener) act).onInputConfirmed(value, getTag());
                        }
                    }
                })
                .setView(input, marginBothSides, marginBothSides, marginBothSides, marginBothSides)
                .setCancelable(true)
                .create();

        // The layout is set on the window only after create(), once the window exists. The height
        // wraps its content.
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("value", input.getText().toString());

        super.onSaveInstanceState(outState);
    }

    /**
     * Implemented by the hosting activity, which is found again at each click.
     */
    public interface InputListener {
        void onInputConfirmed(String value, String targetTag);

        void onInputCancelled();
    }
}
