/*
 * Text field that logs edits and cursor moves to SessionLog as one-letter events and hands the
 * back key to its TextBoxActivity.
 */
package com.cylara.mobiaudit.survey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import app.storage.UrlEncoder;

import com.cylara.mobiaudit.model.SessionLog;

public class MyEditText extends EditText {

    /**
     * Must be set before back is pressed, as onKeyPreIme uses it with no null check.
     */
    public TextBoxActivity activity;

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void logEmptyEdit() {
        SessionLog.logEvent("e", "");
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Runs for both the key-down and the key-up of back, so finishWithResult can be called
        // twice.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.finishWithResult();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {

        SessionLog.logEvent("s", selStart + "\u001f" + selEnd);

        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {

        // Logs only the inserted text, URL-encoded, followed by start and the replaced length,
        // joined by unit separator characters; typing one letter at position 3 logs that letter, 3
        // and 0.
        SessionLog.logEvent("c", UrlEncoder.encode(text.subSequence(start, start + lengthAfter).toString()) + "\u001f" + start + "\u001f" + lengthBefore);

        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

}
