/*
 * Shows the EXTRA_TITLE extra as the title and the EXTRA_MESSAGE extra as selectable, scrollable
 * text.
 */
package com.cylara.mobiaudit.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shows a long text, such as an error's details, in a scrollable page. */
public class ShowTextActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("EXTRA_TITLE"));
		TextView text = new TextView(this);
		// This is 16 dp in pixels, e.g. 32 at density 2.0, and the cast drops any fraction.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setTextIsSelectable(true);
		text.setText(getIntent().getStringExtra("EXTRA_MESSAGE"));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
