package dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.ErrorDialogFragment;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ShowTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A sync error's "more" link: the error's details are shown and copied. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMoreClickListenerTest {

    @Test
    public void moreShowsAndCopiesTheErrorsDetails() throws Exception {
        MobiAudit audit = AppTestSupport.startWith("bob", "bob-pass", "https://localhost:1");
        audit.showSyncErrors();
        AppTestSupport.until(() -> audit.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG") != null);
        ErrorDialogFragment dialog = (ErrorDialogFragment) audit.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG");
        View more = dialog.getDialog().findViewById(R.id.more);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        Intent shown = shadowOf(audit).getNextStartedActivity();
        assertEquals(ShowTextActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("java.net.ConnectException: Connection refused", shown.getStringExtra("EXTRA_MESSAGE"));
        ClipboardManager clipboard = (ClipboardManager) audit.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("java.net.ConnectException: Connection refused", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
