package com.cylara.mobiaudit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileStore;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import app.sync.SyncManager;

/** What the job tests share: the app started with one user's profile, and the main looper run until a condition holds. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs the main looper (AsyncTask results post to it) until the condition holds; fails after 30 seconds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out: profiles " + ProfileStore.getInstance().getProfileCount() + ", inbox loading "
                    + InboxManager.getInstance().loading + ", syncing " + SyncManager.getInstance().syncing,
                    System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Leaves no profile active and resets the inbox and sync managers (their singletons outlive a test). */
    public static void reset() {
        for (Profile p : ProfileStore.getInstance().getProfileList()) {
            p.setActive(false);
        }
        SyncManager.getInstance();
        SyncManager.reset();
        InboxManager.reset();
    }

    /** Adds the user's profile (the active one), starts MobiAudit and waits for its inbox load and first sync. */
    public static MobiAudit startWith(String user, String password, String url) throws Exception {
        reset();
        ProfileStore.getInstance().createProfile(user, password, url);
        MobiAudit audit = Robolectric.buildActivity(MobiAudit.class).setup().get();
        until(() -> !InboxManager.getInstance().loading && !SyncManager.getInstance().syncing);
        return audit;
    }

    /** The profile that startWith added (the only active one). */
    public static Profile profile() {
        return ProfileStore.getInstance().getActiveProfiles().get(0);
    }
}
