/*
 * Lets subclasses supply sectioned rows while getView decides, for each row, whether its section
 * header shows. getView is final: it builds the row through getItemView, then passes the header
 * flag to bindSectionHeader.
 */
package com.cylara.mobiaudit.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/** A list adapter in sections: each row shows its section's header when it is the section's first row. */
public abstract class SectionListAdapter extends BaseAdapter implements SectionIndexer {

	protected abstract void onNextPageRequested(int page);

	protected abstract void bindSectionHeader(View row, int position, boolean showHeader);

	public abstract void configurePinnedHeader(View header, int position, int alpha);

	public abstract View getItemView(int position, View convertView, ViewGroup parent);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View row = getItemView(position, convertView, parent);
		// A row is first in its section when its section maps back to its own position, e.g. a
		// section starting at row 7 gives true only for row 7.
		bindSectionHeader(row, position, getPositionForSection(getSectionForPosition(position)) == position);
		return row;
	}
}
