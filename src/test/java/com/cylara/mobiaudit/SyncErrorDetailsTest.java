package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.ShowTextActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import server.StandInServer;

/** A failed sync: the inbox's banner opens the errors dialog, whose "more" link opens the details screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncErrorDetailsTest {

    private static String url;

    @BeforeClass
    public static void server() throws Exception {
        url = StandInServer.startForApp();
    }

    private static View errorsDialogMore(MobiAudit audit) {
        audit.findViewById(R.id.messageSyncErrorsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ErrorDialogFragment dialog = (ErrorDialogFragment) audit.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG");
        return dialog.getDialog().findViewById(R.id.more);
    }

    @Test
    public void syncErrorDetailsOpenInTheirOwnScreenAndAreCopied() throws Exception {
        MobiAudit audit = AppTestSupport.startWith("bob", "bob-pass", "https://localhost:1");
        View more = errorsDialogMore(audit);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("More details", ((TextView) more).getText().toString());
        more.performClick();

        Intent details = shadowOf(audit).getNextStartedActivity();
        assertEquals(ShowTextActivity.class.getName(), details.getComponent().getClassName());
        String message = details.getStringExtra("EXTRA_MESSAGE");
        assertEquals("java.net.ConnectException: Connection refused", message); // as ExceptionFormatter writes it
        ClipboardManager clipboard = (ClipboardManager) audit.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ShowTextActivity screen = Robolectric.buildActivity(ShowTextActivity.class, details).setup().get();
        assertEquals("Error details", screen.getTitle().toString());
        ScrollView page = (ScrollView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(message, ((TextView) page.getChildAt(0)).getText().toString());
    }

    @Test
    public void aWrongPasswordHasNoDetails() throws Exception {
        MobiAudit audit = AppTestSupport.startWith("bob", "not-bobs", url);
        assertEquals(View.GONE, errorsDialogMore(audit).getVisibility());
    }
}
