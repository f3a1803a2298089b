/*
 * Adapts the platform service callback into one that hands subclasses a ready client:
 * onServiceConnected is final, wraps the raw binder as the custom tabs interface, and passes it on
 * with the component name.
 */
package customtabs;

import android.support.customtabs.ICustomTabsService;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class CustomTabsServiceConnection implements ServiceConnection {
    public abstract void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsServiceClient client);

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        CustomTabsServiceClient client = new CustomTabsServiceClient(ICustomTabsService.Stub.asInterface(service), componentName) {};
        onCustomTabsServiceConnected(componentName, client);
    }
}
