/*
 * Expands one implicit intent into explicit copies, one for each activity the package manager
 * resolves it to, for lists handed to a chooser. Both public adders share addCopies and differ
 * only in the flags put on each copy. Each copy is made from the intent as it stands, so an output
 * uri set with setOutputUri beforehand is carried into every copy.
 */
package intents;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.cylara.mobiaudit.MobiAuditBaseApplication;

import java.util.List;

/** Builds the explicit intents offered in the attachment choosers. */
public class IntentHelper {

    /** Tells a capture app where to write its output. */
    public static void setOutputUri(Intent intent, Uri uri) {
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    }

    /** Adds one explicit copy of the intent for every activity that can handle it. */
    public static void addToList(List<? super Intent> list, Intent intent) {
        addCopies(list, intent, 0);
    }

    /** As addToList, with the handling app allowed to write to the output uri. */
    public static void addToListWithOutput(List<? super Intent> list, Intent intent) {
        addCopies(list, intent, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private static void addCopies(List<? super Intent> list, Intent intent, int flags) {
        // Resolves through the application context with no query flags. An intent that nothing
        // handles adds nothing to the list.
        List<ResolveInfo> handlers = MobiAuditBaseApplication.getAppContext().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : handlers) {
            Intent copy = new Intent(intent);
            // Naming both the component and the package makes each copy reach exactly that
            // activity.
            copy.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            copy.setPackage(info.activityInfo.packageName);
            copy.addFlags(flags);
            list.add(copy);
        }
    }
}
