/*
 * A callback with no arguments, run when all the requested permissions are held.
 */
package permissions;

public interface PermissionGrantListener {
    void onGranted();
}
