/*
 * Activity that lists the offices stored in ShopperPreferences, each shown with its name and a
 * flag image. Tapping an office stores it as the selected office, starts the main activity class
 * set in settings, and closes this chooser, so pressing back does not return to the list.
 */
package com.cylara.mobiaudit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.model.ShopperPreferences;

import java.util.ArrayList;

public class OfficeChooser extends BaseActivity  {

	private ListView officeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.offices_layout);

		getToolbar().setTitle(getString(R.string.app_name));
		getToolbar().setSubtitle(localize("R.string.title_office_chooser"));


		officeList = (ListView) findViewById(android.R.id.list);
		officeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is taken from the adapter by the tapped position, so it is the same
				// Office the row shows.
				Office office = (Office) officeList.getAdapter().getItem(position);
				ShopperPreferences.getInstance().setOffice(office);
				Intent intent = new Intent(OfficeChooser.this, MobiAuditSettings.MAIN_ACTIVITY_CLASS);
				startActivityForResult(intent, 8668);
				finish();
			}
		});

		officeList.setDividerHeight(0);

		ArrayList<Office> offices = ShopperPreferences.getInstance().getOffices();

		officeList.setAdapter(new ArrayAdapter<Office>(this, R.layout.office_list_item, R.id.name2, offices) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// Inflates a row only when there is no recycled view to reuse.
				if (convertView == null) {
					LayoutInflater infl = LayoutInflater.from(getContext());
					convertView = infl.inflate(R.layout.office_list_item, parent, false);
				}

				TextView text = (TextView) convertView.findViewById(R.id.name);
				ImageView image = (ImageView) convertView.findViewById(R.id.image);
				Office item = getItem(position);
				text.setText(item.getName());

				// The drawable name is built from the office's image value. For example, an image
				// of "fr" looks up drawable flag_fr in this package.
				image.setImageResource(getContext().getResources().getIdentifier("flag_" + item.getImage(), "drawable", getPackageName()));

				return super.getView(position, convertView, parent);
			}

		});


	}

}
