/*
 * Lets the pull-to-refresh gesture start over a hidden or empty list by reporting that the list
 * cannot scroll up unless its first row is off the top.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import app.inbox.adapter.DeferredSwipeRefreshLayout;

public class EmptySupportedSwipeRefreshLayout extends DeferredSwipeRefreshLayout {

    private ListView listView;

    public EmptySupportedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        if (listView == null) {
            listView = (ListView) this.findViewById(android.R.id.list);
        }

        if (listView != null && listView.getVisibility() == View.GONE) return false;
        if (listView != null) {
            // The list counts as scrolled when its first visible row is past index 0 or row 0 is
            // shifted up (top < 0); a list with no children counts as at the top.
            return listView.getChildAt(0) != null && (listView.getFirstVisiblePosition() != 0 || listView.getChildAt(0).getTop() < 0);
        }
        return super.canChildScrollUp();
    }
}
