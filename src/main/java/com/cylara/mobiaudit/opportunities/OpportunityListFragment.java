/*
 * Shows the open opportunities as a list. Its adapter reads rows from the OpportunityManager
 * singleton and builds an item view for each row, with title, location, distance, due date, pay,
 * profile and logo. The fragment is the manager's listener only while resumed, so logo loads that
 * finish in that window redraw the visible rows. A tap is routed through onClick by the action and
 * row stored as view tags. The apply path keeps the row in a static field, starts ApplyActivity
 * for a result and marks that row applied when the result reports success.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import dialogs.HasErrorCode;
import dialogs.HasMessage;

import app.i18n.LocalizationManager;

import app.storage.DateUtils;
import html.HtmlImageGetter;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;

import java.util.ArrayList;
import java.util.Date;

public class OpportunityListFragment extends ListFragment implements HasErrorCode,
		OpportunityManager.OpportunityListener, View.OnClickListener, HasMessage {
	
	private String getMyString(String what) {
		return LocalizationManager.getInstance().getStringOrFallback(what);
	}
	
	/**
	 * Sets the text ListFragment shows in android.R.id.empty when the adapter has no rows, taken
	 * from the localization table for the current locale.
	 */
	private void setupLayoutStrings(View containerView) {
		TextView listEmpty = (TextView)containerView.findViewById(android.R.id.empty);
		listEmpty.setText(getMyString("R.string.message_opportunity_list_empty"));							
	}
	
	@Override
	public void onImageLoaded(String key, Boolean success) {
		// Called by OpportunityManager when a logo fetch finishes; invalidateViews makes the list
		// call getView again for visible rows, so they can pick up the loaded drawable, while a
		// failed load leaves the placeholder.
		if(success) {
			// want to refresh (basically) the visible area.
			ListView view = getListView();
			view.invalidateViews();
		}
	}
	
	/**
	 * Row whose apply flow is in progress; it is static so onActivityResult can reach it, and it
	 * is null when the process was restarted after it was set.
	 */
	public static MailboxRow pendingApplyRow;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Same request code that onClick passes to startActivityForResult; results without the
		// EXTRAKEY_SUCCESS extra, including a closed screen with no data, are ignored.
		if(requestCode == 34449) {
			if(data != null && data.hasExtra("EXTRAKEY_SUCCESS")) {
				MobiAudit activity = (MobiAudit) getActivity();
				boolean success = data.getBooleanExtra("EXTRAKEY_SUCCESS", false);
				if(success) {
					// record locally; after the process was restarted there is no row to mark
					if(pendingApplyRow != null)
						pendingApplyRow.setApplyed(true);
					((MailboxAdapter) getListAdapter()).notifyDataSetChanged();
					Toast.makeText(activity, getMyString("R.string.oppo_apply_success_toast"), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	////
	//// ListView Adapter classes
	////
	
	class MailboxAdapter extends BaseAdapter {
		
		/**
		 * Shared by all rows to resolve images inside the HTML of titles and location names.
		 */
		private final HtmlImageGetter imageGetter = new HtmlImageGetter();
		ArrayList<MailboxRow> rows;
		OpportunityManager controller;
		LayoutInflater inflater;
		OpportunityListFragment fragment;
		/**
		 * Placeholder shown while a logo is still being fetched; it is loaded once per adapter.
		 */
		private Drawable loadingDrawable;
		
		public MailboxAdapter(ArrayList<MailboxRow> rows, LayoutInflater inflater,
				OpportunityManager controller, OpportunityListFragment fragment) {
			this.rows = rows;
			this.inflater = inflater;
			this.controller = controller;
			this.fragment = fragment;
			loadingDrawable = fragment.getResources().getDrawable(R.drawable.oo_loading);
		}
		
		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int index) {
			return rows.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The position serves as the id, so an id names the same row only while the row list
			// is unchanged.
			return index;
		}

		@Override @SuppressLint("NewApi") 
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new item view and makes the fragment its click handler.
			View item = inflater.inflate(R.layout.opportunities_list_item, null);
			item.setClickable(true);
			item.setOnClickListener(fragment);
			MailboxRow row = rows.get(position);
			// onClick reads both tags back from the tapped view to pick the action and the row.
			item.setTag(R.id.keyAction, "summary");
			item.setTag(R.id.keyItem, row);
			TextView title = (TextView)item.findViewById(R.id.title);
			TextView surveyName = (TextView)item.findViewById(R.id.surveyName);
			TextView location = (TextView)item.findViewById(R.id.location);
			TextView distance = (TextView)item.findViewById(R.id.distance);
			TextView dueDate = (TextView)item.findViewById(R.id.duedate);
			TextView pay = (TextView)item.findViewById(R.id.pay);
			TextView profile = (TextView)item.findViewById(R.id.profile);
			
			ImageView image = (ImageView)item.findViewById(R.id.locationLogo);
			String headline = row.getTitle();
			// Null or empty text hides the view so it takes no space in the item.
			if(headline == null || "".equals(headline)) {
				title.setVisibility(View.GONE);
			} else {
				title.setVisibility(View.VISIBLE);
				title.setText(Html.fromHtml(headline, imageGetter, null));
			}
			String locName = row.getLocationName();
			if(locName == null || "".equals(locName)) {
				surveyName.setVisibility(View.GONE);
			} else {
				surveyName.setVisibility(View.VISIBLE);
				surveyName.setText(Html.fromHtml(locName, imageGetter, null));
			}
			String locCity = row.getLocationCity();
			if(locCity == null || "".equals(locCity)) {
				location.setVisibility(View.GONE);
			} else {
				location.setVisibility(View.VISIBLE);
				location.setText(locCity);
			}
			
			// The distance is held in miles and is converted when the row's unit is km. For
			// example, 3.0 miles becomes 3 × 1.609344 = 4.828032, shown as "4.83" with the km
			// label. A null distance hides the field.
			Double dfm = row.getDistanceInMilesDouble();
			if(dfm == null) {
				distance.setVisibility(View.GONE);
			} else {
				distance.setVisibility(View.VISIBLE);
				String unit = row.getDistanceUnit();
				boolean kilometers = "km".equals(unit);
				unit = getMyString(kilometers?"ma_km_short":"ma_miles_short");
				if(kilometers)
					dfm = dfm * 1.609344;
				distance.setText(getMyString("R.string.oppos_distance") + " " + String.format("%1$.2f", dfm) +
						" " + unit);
			}
			String pn = row.getProfile().getProfileStringInbox();
			profile.setText(pn);
			// The due date comes as a slash-separated local date string and is reformatted for
			// display.
			Date ddate = DateUtils.parseDateSlashed(row.getDueDateLocal());
			dueDate.setText(getMyString("R.string.oppos_due_date") + " " + DateUtils.formatLocalDate(ddate));
			String payrate;
			if(row.isShowAuditorPayRate()) {
				payrate = row.getPayRate();
				pay.setVisibility(View.VISIBLE);
				pay.setText(getMyString("R.string.oppos_pay") + " " + payrate + " " + row.getCurrency());
			} else {
				pay.setVisibility(View.GONE);
			}
			boolean noImage = false;
			// the placeholder shown while the logo loads is not scaled by ratio
			boolean loading = false;
			Drawable d = null;
			// There are three logo cases. With no logo URL, the no-image drawable is shown. With a
			// cached drawable, it is shown directly. Otherwise the loading placeholder is shown
			// and a fetch starts, whose completion arrives in onImageLoaded.
			if(row.getLocationLogo() == null || row.getLocationLogo().trim().equals("")) {
				image.setBackgroundColor(MobiAuditBaseApplication.getAppContext().getResources().getColor(R.color.noimage_bg_color));
				image.setImageDrawable(MobiAuditBaseApplication.getAppContext().getResources().getDrawable(R.drawable.noimage_new));
				noImage = true;
			} else {
				d = controller.getLocationDrawable(row);
				if(d == null) {
					d = loadingDrawable;
					controller.prefetchLocationLogo(row);
					loading = true;
				}
				image.setBackgroundColor(MobiAuditBaseApplication.getAppContext().getResources().getColor(R.color.transparent_color));
				image.setImageDrawable(d);
			}
			// The scale type depends on width/height. A 400×300 logo gives 1.33, which lies inside
			// (0.5, 1.78), so it is cropped to fill. A 1000×200 logo gives 5.0 and is fitted
			// whole. Placeholders are centred unscaled.
			if(!noImage && !loading) {
				double imageW = d.getIntrinsicWidth();
				double imageH = d.getIntrinsicHeight();
				double ratio = imageW / imageH;
				if( ratio > .5 && ratio < 16./9. ) {
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else {
					image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			} else {
				image.setScaleType(ImageView.ScaleType.CENTER);
			}		
			return item;
		}
		
	}
	
	////
	//// FRAGMENT ACTIVITY RELATED METHODS
	////
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		// The locale is applied before any text is looked up for the views.
		MobiAuditBaseApplication.getInstance().applyCurrentLocale();
		OpportunityManager controller = OpportunityManager.getInstance();
		ArrayList<MailboxRow> rowList = controller.getAllRows();
		setListAdapter(new MailboxAdapter(rowList, inflater, controller, this));
		View containerView = inflater.inflate(R.layout.opportunities_list, container, false);
		setupLayoutStrings(containerView);
		lastLocation = MobiAuditBaseApplication.getInstance().geoBroker.getCurrentLocationN();
		
		return containerView;
	}

	private Location lastLocation = null;
	
	@Override
	public void onPause() {
		// While paused, no logo callbacks reach the list view; onResume registers the fragment
		// again.
		OpportunityManager.getInstance().setListener(null);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		OpportunityManager.getInstance().setListener(this);
		super.onResume();
	}

	@Override
	public void onProfileLoaded(Profile p) {
	}

	@Override
	public void onProfileRemoved(String profileId) {	
	}

	@Override
	public String getMessage() {
		return getMyString("R.string.title_open_opportunities");
	}

	@Override
	public int getErrorCode() {
		return 21;
	}

	@Override
	public void onClick(View currentView) {

		// "summary" opens the summary screen for the row; "apply" starts ApplyActivity with the
		// row's survey instance and profile ids.
		String action = (String) currentView.getTag(R.id.keyAction);
		
		MailboxRow mbr = (MailboxRow)currentView.getTag(R.id.keyItem);
		
		if("summary".equals(action)) {
			MobiAudit activity = (MobiAudit)getActivity();
			activity.openOpportunitySummary(mbr);
		} else if("apply".equals(action)) {
			// The row is kept before the activity starts, so onActivityResult can mark it.
			pendingApplyRow = mbr;
			Intent applyIntent = new Intent(getActivity(), ApplyActivity.class);
			applyIntent.putExtra("EXTRAKEY_INSTANCE_ID", mbr.getSurveyInstanceId());
			applyIntent.putExtra("EXTRAKEY_PROFILE_ID", mbr.getProfileId());
			startActivityForResult(applyIntent, 34449);
		}
		
	}
}
