/*
 * Binds to a custom tabs service and wraps its remote interface so callers can ask it to warm up.
 * bindCustomTabsService only starts the binding; the client is built later in the connection
 * callback, so warmup can be called only after the service has connected.
 */
package customtabs;

import android.support.customtabs.ICustomTabsService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

public class CustomTabsServiceClient {
    private final ICustomTabsService service;
    private final ComponentName componentName;

    CustomTabsServiceClient(ICustomTabsService service, ComponentName componentName) {
        this.service = service;
        this.componentName = componentName;
    }

    /**
     * Without a package name the intent stays implicit, so any app offering the action may be
     * bound.
     */
    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }

        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }

    public boolean warmup(long flags) {
        try {
            return service.warmup(flags);
        } catch (RemoteException e) {
            // A failed remote call is reported as false, just like a refused warmup.
            return false;
        }
    }
}
