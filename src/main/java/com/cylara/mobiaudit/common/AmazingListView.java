/*
 * Draws a pinned header view on top of a list and refreshes it as the list scrolls. The list
 * registers itself as its own scroll listener. On each scroll it asks the SectionListAdapter to
 * fill the header for the first visible row, then measures, lays out and invalidates the header.
 * The redraw then paints the header over the rows in dispatchDraw. The header is shown only while
 * a SectionListAdapter with at least one row is attached.
 */
package com.cylara.mobiaudit.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/** A list whose current section header stays pinned at the top while the rows scroll under it. */
public class AmazingListView extends ListView implements AbsListView.OnScrollListener {

	private View pinnedHeader;

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// AbsListView keeps a single scroll listener, so a later setOnScrollListener call replaces
		// this one and the header stops updating.
		setOnScrollListener(this);
	}

	public void setPinnedHeaderView(View view) {
		pinnedHeader = view;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (pinnedHeader != null) {
			measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pinnedHeader != null) {
			// The header is anchored at the list's top-left corner.
			pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawing after the rows keeps the header on top of them.
		if (pinnedHeader != null && getAdapter() instanceof SectionListAdapter && getAdapter().getCount() > 0) {
			drawChild(canvas, pinnedHeader, getDrawingTime());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (pinnedHeader != null && getAdapter() instanceof SectionListAdapter && totalItemCount > 0) {
			((SectionListAdapter) getAdapter()).configurePinnedHeader(pinnedHeader, firstVisibleItem, 255);
			// The width is forced to the list's width, and the height is left to the header's
			// content.
			pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			pinnedHeader.layout(0, 0, getWidth(), pinnedHeader.getMeasuredHeight());
			invalidate();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
