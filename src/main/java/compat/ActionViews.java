/*
 * Delegates to MenuItemCompat, which returns the item's action view, or null when it has none.
 */
package compat;

import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

/** The action view of a menu item, on every API level. */
public class ActionViews {

    public static android.view.View getActionView(MenuItem item) {
        return MenuItemCompat.getActionView(item);
    }
}
