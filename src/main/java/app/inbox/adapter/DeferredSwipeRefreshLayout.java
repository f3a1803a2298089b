/*
 * Holds back refresh-indicator requests until the first measure pass, then replays the latest one.
 * Before that pass, setRefreshing only stores the requested state. The first onMeasure sets the
 * flag and pushes the stored value through the now-forwarding setRefreshing.
 */
package app.inbox.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

// Defers setRefreshing calls until the layout has been measured once
public class DeferredSwipeRefreshLayout extends SwipeRefreshLayout {

    public DeferredSwipeRefreshLayout( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    private boolean measured = false;
    /**
     * Only the last value requested before the first measure is applied, since each earlier call
     * overwrites it.
     */
    private boolean pendingRefresh = false;

    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        if ( !measured ) { 
            measured = true;
            setRefreshing( pendingRefresh );
        }
    }

    @Override
    public void setRefreshing( boolean refreshing ) {

        if ( measured ) {
            super.setRefreshing( refreshing );
        }
        else {
            pendingRefresh = refreshing;
        }
    }

}
