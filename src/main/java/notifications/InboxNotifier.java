package notifications;

import androidx.fragment.app.Fragment;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;

/**
 * Hook for server notices carried by an inbox. No inbox field asks for a notice, so nothing takes
 * over and no profile is skipped.
 */
public class InboxNotifier {

    /**
     * @return true when a notice took over from the caller (who then stops)
     */
    public static boolean handleInbox(Fragment fragment, Profile profile, Inbox inbox) {
        return false;
    }

    public static boolean shouldSkip(Profile profile) {
        return false;
    }
}
