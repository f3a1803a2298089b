/*
 * Click handler for a view whose tag holds an Exception. It formats the exception with
 * ExceptionFormatter, opens ShowTextActivity with that text and a localized title, copies the same
 * text to the clipboard and shows a toast that confirms the copy. Views with any other tag do
 * nothing.
 */
package dialogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.cylara.mobiaudit.common.ShowTextActivity;

import app.i18n.LocalizationManager;
import errors.ExceptionFormatter;

public class ErrorMoreClickListener implements View.OnClickListener {
    private final FragmentActivity activity;

    public ErrorMoreClickListener(FragmentActivity activity) {
        this.activity = activity;
    }

    private void copyToClipboard(String message) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // "Error Message" is the clip's label, not its content.
        ClipData clip = ClipData.newPlainText("Error Message", message);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(activity, getLocalizedString("ma_error_more_copied"), Toast.LENGTH_LONG).show();
    }

    private String getLocalizedString(String key) {
        return LocalizationManager.getInstance().getStringOrFallback(key);
    }

    private void showDetails(String message) {
        Intent intent = new Intent(activity, ShowTextActivity.class);
        intent.putExtra("EXTRA_MESSAGE", message);
        intent.putExtra("EXTRA_TITLE", getLocalizedString("ma_show_error_title"));
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // With no activity there is nothing to start or copy from, so the click is ignored.
        if (activity == null) {
            return;
        }

        Object tag = v.getTag();
        if (tag instanceof Exception) {
            // Formatted once so that the screen and the clipboard get identical text.
            String message = ExceptionFormatter.format((Exception) tag);
            showDetails(message);
            copyToClipboard(message);
        }
    }
}
