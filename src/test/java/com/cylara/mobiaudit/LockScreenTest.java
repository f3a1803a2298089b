/*
 * Exercises LockScreen as MobiAudit launches it for a result when the app returns from the
 * background. startWithProfile empties the process-wide ProfileStore, starts MobiAudit and adds a
 * profile through the add-profile form. backFromBackground then simulates time away by backdating
 * MobiAuditBaseApplication's last pause time before resuming. Each test builds the LockScreen from
 * the intent MobiAudit asked to start and drives it. It then hands the screen's result code back
 * to MobiAudit with receiveResult to check the app's reaction. The controller and activity fields
 * are shared by the helpers and are also read by SettingsGuidesTextsTest.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AppTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import app.profile.AddProfileFragment;
import app.sync.SyncManager;

/** The lock screen as MobiAudit starts it after time in the background, and its results. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LockScreenTest {

    /**
     * Set by startWithProfile. backFromBackground drives this controller, so it must run after
     * startWithProfile.
     */
    ActivityController<MobiAudit> controller;
    MobiAudit audit;

    @BeforeClass
    public static void server() throws Exception {
        // The returned URL is not kept, because the form here is saved without a server field
        // being set.
        server.StandInServer.startForApp();
    }

    /** Starts the app and adds alice's profile through the add-profile form. */
    Profile startWithProfile() throws Exception {
        return startWithProfile("alice", "alice-pass");
    }

    Profile startWithProfile(String user, String password) throws Exception {
        // a new app: no profiles left in memory from an earlier test
        ProfileStore store = ProfileStore.getInstance();
        // Singletons outlive a test within one process. Their collections are replaced by new
        // instances of the declared field types, and loaded is set back to false.
        for (String name : new String[] {"profiles", "profilesById", "loaded"}) {
            Field field = ProfileStore.class.getDeclaredField(name);
            field.setAccessible(true);
            // newInstance needs each declared field type to be a concrete class with a no-argument
            // constructor.
            field.set(store, name.equals("loaded") ? Boolean.FALSE : field.getType().newInstance());
        }
        AppTestSupport.reset();
        // Cleared so that no pause time from an earlier test carries into this start.
        MobiAuditBaseApplication.clearLastPauseTime();
        // Granted before the activity is built, because setup runs its whole creation and resume
        // at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MobiAuditSettings.REQUIRED_PERMISSIONS.toArray(new String[0]));
        controller = Robolectric.buildActivity(MobiAudit.class).setup();
        audit = controller.get();
        audit.findViewById(R.id.button_add_profile).performClick();
        // Idling runs the fragment change, so the form is in the container before its fields are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View form = audit.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ((EditText) form.findViewById(R.id.profileAddUsername)).setText(user);
        ((EditText) form.findViewById(R.id.profileAddPassword)).setText(password);
        shadowOf(audit).clickMenuItem(R.id.menu_save);
        // Also waits for the inbox load and sync that the save triggers, so the caller does not
        // overlap with them.
        until(() -> ProfileStore.getInstance().getProfileCount() == 1 && !InboxManager.getInstance().loading
                && !SyncManager.getInstance().syncing);
        // The first active profile is the one just added, since the store was emptied first.
        return ProfileStore.getInstance().getActiveProfiles().get(0);
    }

    /** The app goes to the background, stays there for the given time and comes back. */
    private ShadowActivity.IntentForResult backFromBackground(long away) throws Exception {
        // Pause and stop come first, as in a real move to the background.
        controller.pause().stop();
        Field last = MobiAuditBaseApplication.class.getDeclaredField("lastPauseTime");
        last.setAccessible(true);
        // Backdating the static time stands in for waiting. With away = LOCK_TIMEOUT_MS + 1000,
        // the resume sees a pause one second older than the timeout.
        last.set(null, System.currentTimeMillis() - away);
        // Cleared so the result below can only be an activity started by this resume.
        shadowOf(audit).clearNextStartedActivities();
        controller.restart().resume();
        // Null when the resume started nothing for a result.
        return shadowOf(audit).getNextStartedActivityForResult();
    }

    private LockScreen type(LockScreen lock, String password) {
        ((EditText) lock.findViewById(R.id.password)).setText(password);
        lock.findViewById(R.id.buttonUnlock).performClick();
        // Idling lets any toast, finish or message that the unlock posts happen before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return lock;
    }

    @Test
    public void afterTimeAwayThePasswordUnlocksAndAWrongOneIsRefused() throws Exception {
        startWithProfile();
        // A minute away starts nothing.
        assertEquals(null, backFromBackground(60 * 1000));
        ShadowActivity.IntentForResult request = backFromBackground(MobiAudit.LOCK_TIMEOUT_MS + 1000);
        assertEquals(MobiAudit.REQUEST_LOCK, request.requestCode);
        assertEquals(LockScreen.class.getName(), request.intent.getComponent().getClassName());

        // Robolectric only records the start, so the screen is built here from the recorded
        // intent.
        LockScreen lock = Robolectric.buildActivity(LockScreen.class, request.intent).setup().get();
        assertEquals("alice", ((EditText) lock.findViewById(R.id.username)).getText().toString());
        type(lock, "guess");
        assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        type(lock, "alice-pass");
        assertTrue(lock.isFinishing());
        // 12 is the result code this screen sets after the right password.
        assertEquals(12, shadowOf(lock).getResultCode());

        shadowOf(audit).receiveResult(request.intent, 12, null);
        assertFalse(audit.isFinishing());
        // Given that result, MobiAudit starts GeoTrackingService.
        assertEquals(GeoTrackingService.class.getName(),
                shadowOf(audit).getNextStartedService().getComponent().getClassName());
        // Right after an unlock, a short absence again requests nothing.
        assertEquals(null, backFromBackground(60 * 1000));
    }

    @Test
    public void tenWrongPasswordsLockTheProfileWhichTheServerUnlocks() throws Exception {
        startWithProfile();
        LockScreen lock = Robolectric.buildActivity(LockScreen.class, backFromBackground(MobiAudit.LOCK_TIMEOUT_MS * 2).intent).setup().get();
        for (int i = 0; i < 9; i++) {
            type(lock, "guess" + i);
        }
        // Nine wrong tries still leave the profile unlocked; the tenth locks it.
        assertFalse(ProfileStore.getInstance().getActiveProfiles().get(0).isLocked());
        type(lock, "guess9");
        assertTrue(ProfileStore.getInstance().getActiveProfiles().get(0).isLocked());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.error_message_container).getVisibility());
        assertEquals("This profile is locked after too many wrong passwords.",
                ((TextView) lock.findViewById(R.id.error_message)).getText().toString());

        // a locked profile asks for the password on any return, and only the server can unlock it
        ShadowActivity.IntentForResult request = backFromBackground(0);
        assertEquals(MobiAudit.REQUEST_LOCK, request.requestCode);
        lock = Robolectric.buildActivity(LockScreen.class, request.intent).setup().get();
        type(lock, "guess");
        // An effectively final copy for the lambdas, because lock itself is reassigned above.
        final LockScreen shown = lock;
        // On the locked profile a wrong password is answered by a fragment tagged message_error
        // that appears only after a wait, unlike the earlier toast.
        until(() -> shown.getSupportFragmentManager().findFragmentByTag("message_error") != null);
        assertTrue(ProfileStore.getInstance().getActiveProfiles().get(0).isLocked());
        type(lock, "alice-pass");
        // Unlocking here completes only after a wait, so isFinishing is polled.
        until(shown::isFinishing);
        assertEquals(12, shadowOf(lock).getResultCode());
        assertFalse(ProfileStore.getInstance().getActiveProfiles().get(0).isLocked());
    }

    @Test
    public void changeUserDeletesTheProfileAndOpensAddProfile() throws Exception {
        startWithProfile();
        ShadowActivity.IntentForResult request = backFromBackground(MobiAudit.LOCK_TIMEOUT_MS * 2);
        // The controller is kept so the screen can be recreated below.
        ActivityController<LockScreen> screen = Robolectric.buildActivity(LockScreen.class, request.intent).setup();
        screen.get().findViewById(R.id.buttonChangeUser).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the screen turned while the confirmation shows: its Cancel closes it
        final LockScreen lock = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment manager restored the confirmation under the same tag in the recreated
        // screen, so its Cancel is found by that tag.
        lock.getSupportFragmentManager().findFragmentByTag("CONFIRM CHANGE USER").getView().findViewById(R.id.buttonCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lock.getSupportFragmentManager().findFragmentByTag("CONFIRM CHANGE USER"));
        lock.findViewById(R.id.buttonChangeUser).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(lock.getSupportFragmentManager().findFragmentByTag("CONFIRM CHANGE USER"));
        // Calls the screen's own dialog listener with the positive button, as the confirmation's
        // OK would.
        lock.onClick(null, android.content.DialogInterface.BUTTON_POSITIVE);
        until(lock::isFinishing);
        // 14 is the result after the user is changed, and the profile store is already empty.
        assertEquals(14, shadowOf(lock).getResultCode());
        assertEquals(0, ProfileStore.getInstance().getProfileCount());

        shadowOf(audit).receiveResult(request.intent, 14, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Given that result, MobiAudit shows the add-profile form.
        assertTrue(audit.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AddProfileFragment);
    }

    @Test
    public void stopTrackingFromTheLockScreenMenuClosesTheApp() throws Exception {
        startWithProfile();
        ShadowActivity.IntentForResult request = backFromBackground(MobiAudit.LOCK_TIMEOUT_MS * 2);
        LockScreen lock = Robolectric.buildActivity(LockScreen.class, request.intent).setup().get();
        // A RoboMenu lets the test inspect the items the screen inflates into it.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(lock);
        assertTrue(lock.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.menu_about));
        assertNotNull(menu.findItem(R.id.menu_stop_tracking));
        shadowOf(lock).clickMenuItem(R.id.menu_stop_tracking);
        assertTrue(lock.isFinishing());
        // 15 is the result code for stopping tracking.
        assertEquals(15, shadowOf(lock).getResultCode());

        shadowOf(audit).receiveResult(request.intent, 15, null);
        // Given that result, MobiAudit finishes and stops GeoTrackingService, and the profile's
        // flag records that tracking stopped.
        assertTrue(audit.isFinishing());
        assertEquals(GeoTrackingService.class.getName(),
                shadowOf(audit).getNextStoppedService().getComponent().getClassName());
        assertTrue(ProfileStore.getInstance().getActiveProfiles().get(0).isGeoTrackingIsStoped());
    }
}
