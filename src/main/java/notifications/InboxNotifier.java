/*
 * Gives fixed answers: handleInbox always returns false, and shouldSkip always returns false, so
 * every profile is processed.
 */
package notifications;

import androidx.fragment.app.Fragment;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;

/**
 * Server-side inbox notices. None are known to this app: no inbox takes over the creation of a
 * profile and no profile is skipped.
 */
public class InboxNotifier {

    public static boolean handleInbox(Fragment fragment, Profile profile, Inbox inbox) {
        return false;
    }

    public static boolean shouldSkip(Profile profile) {
        return false;
    }
}
