/*
 * A callback interface with a single method, so a lambda can implement it.
 */
package orientation;

/** Told the new orientation (Configuration.ORIENTATION_*) of the screen. */
public interface OrientationListener {
    void onOrientationChanged(int orientation);
}
