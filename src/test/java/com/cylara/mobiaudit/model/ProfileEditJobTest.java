/*
 * Drives profile editing through the UI. The test starts the app's test server and MobiAudit with
 * one profile, opens the profile list from the menu and clicks the first row to open
 * ProfileEditFragment. It then saves twice: an empty password keeps the form open and the old
 * password, and new values return to the list. Clearing ProfileStore's loaded flag and loading
 * again shows the edit was written to the profiles file.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.profile.ProfileEditFragment;
import app.profile.ProfileListFragment;
import server.StandInServer;

/** Editing a profile from the profile list: the edit is saved and read back when the profiles file is loaded anew. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProfileEditJobTest {

    private static Fragment current(MobiAudit audit) {
        // Draining the main looper runs pending fragment transactions, so the container holds the
        // fragment the last action opened.
        shadowOf(Looper.getMainLooper()).idle();
        return audit.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void savedEditIsReadBackAfterReload() throws Exception {
        String url = StandInServer.startForApp();
        MobiAudit audit = AppTestSupport.startWith("alice", "alice-pass", url);
        // The id is taken before editing so the same profile can be looked up after the reload.
        String id = ProfileStore.getInstance().getActiveProfiles().get(0).getId();
        shadowOf(audit).clickMenuItem(R.id.menu_profiles);
        ListView list = ((ProfileListFragment) current(audit)).getListView();
        // performItemClick needs a row view; getView builds one for position 0 with nothing
        // recycled.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        View form = ((ProfileEditFragment) current(audit)).getView();
        // The form is filled from the stored profile, so its URL field shows the server url.
        assertEquals(url, ((EditText) form.findViewById(R.id.profileURL)).getText().toString());

        // an empty field saves nothing
        ((EditText) form.findViewById(R.id.profileEditPassword)).setText("");
        shadowOf(audit).clickMenuItem(R.id.menu_save);
        // Staying on the edit form and keeping the old password show the save was refused.
        assertTrue(current(audit) instanceof ProfileEditFragment);
        assertEquals("alice-pass", ProfileStore.getInstance().getProfile(id).getPassword());

        ((EditText) form.findViewById(R.id.profileEditPassword)).setText("alice-new");
        ((EditText) form.findViewById(R.id.profileURL)).setText("www.fieldvisits.example");
        shadowOf(audit).clickMenuItem(R.id.menu_save);
        // A successful save goes back to the profile list.
        assertTrue(current(audit) instanceof ProfileListFragment);

        // With loaded cleared, load reads the profiles file again instead of keeping the in-memory
        // profiles.
        ProfileStore.getInstance().loaded = false;
        ProfileStore.getInstance().load();
        Profile read = ProfileStore.getInstance().getProfile(id);
        assertEquals("alice", read.getUsername());
        assertEquals("alice-new", read.getPassword());
        assertEquals("https://www.fieldvisits.example", read.getUrl());
        // Editing leaves the profile active.
        assertTrue(read.getActive());
    }
}
