/*
 * A callback with no arguments, used for each kind of negative outcome in the permission flow.
 */
package permissions;

public interface PermissionDeniedCallback {
    void onDenied();
}
