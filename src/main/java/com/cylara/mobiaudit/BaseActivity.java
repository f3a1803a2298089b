/*
 * Activity base class that lets subclasses look up localized text by key and, once a layout is
 * set, applies the app's current locale and installs the layout's toolbar as the action bar.
 */
package com.cylara.mobiaudit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.i18n.LocalizationManager;

import com.NEWmobiAudit.R;

public class BaseActivity extends AppCompatActivity {

	private Toolbar toolbar;

	protected String localize(String key) {
		return LocalizationManager.getInstance().getStringOrFallback(key);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The locale is applied after the layout is inflated. getToolbar returns null when the layout
	 * has no my_toolbar view.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		MobiAuditBaseApplication.getInstance().applyCurrentLocale();
		toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

}
