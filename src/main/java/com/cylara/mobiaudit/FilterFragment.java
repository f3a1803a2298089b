/*
 * Builds a sectioned, checkable list of inbox filter values. It collects the distinct cities,
 * locations and survey names from every survey held by the InboxModel singleton, sorts each group
 * by label, and pre-selects values already present in the model's stored filters. Tapping a row
 * flips that item's selected flag and restyles the row at once. The flags in items are written
 * back to the model on Apply, and on every onPause unless Clear has set skipSave. Clear and Apply
 * both ask the hosting MobiAudit activity to refresh its inbox.
 */
package com.cylara.mobiaudit;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.i18n.LocalizationManager;
import app.storage.UrlEncoder;
import dialogs.HasErrorCode;
import dialogs.HasMessage;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.AmazingListView;
import com.cylara.mobiaudit.common.SectionListAdapter;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class FilterFragment extends ListFragment implements HasErrorCode, HasMessage {
	
	/**
	 * Flat list in display order: all city items, then location items, then survey items. Adapter
	 * positions index straight into it, and its selected flags are what the model receives on
	 * save.
	 */
	ArrayList<FilterItem> items;
	/**
	 * One entry per group, in the same order as items; each section's firstPosition and count
	 * describe its slice of items.
	 */
	ArrayList<FilterSection> sections;
	
	LayoutInflater inflater;
	
	float density;

	InboxModel filterStore = InboxModel.getInstance();

	/**
	 * Set by Clear so the next onPause does not write the still-flagged items back over the
	 * just-cleared filters; onPause resets it to false.
	 */
	private boolean skipSave;

	private String getMyString(String aString) {
		return LocalizationManager.getInstance().getStringOrFallback(aString);
	}

	private void localizeMenu(Menu aMenu) {
		aMenu.findItem(R.id.menu_clear).setTitle(getMyString("R.string.button_clear"));
		aMenu.findItem(R.id.menu_apply).setTitle(getMyString("R.string.button_apply_filter"));
	}
	
	/**
	 * Describes one group of rows; key is the same string used to look up that group's stored
	 * selection when the list is built.
	 */
	public class FilterSection {
		public String title;
		public String key;
		public int firstPosition;
		public int count;
	}
	
	/**
	 * Marks the row as selected: pressed background and a checked, visible checkbox.
	 * 
	 * @param aView the background container of the row.
	 */
	private void highlightRow(ViewGroup aView) {
		ViewGroup backgroundContainer =  aView;
		// set background drawable
		backgroundContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_pressed));
		// show checkbox
		CheckBox cb = (CheckBox) backgroundContainer.findViewById(R.id.checkbox);
		cb.setChecked(true);
		cb.setVisibility(View.VISIBLE);
		
	}
	/**
	 * Marks the row as not selected: list background color and a hidden, unchecked checkbox.
	 * 
	 * @param aView the background container of the row.
	 */
	private void unhighlightRow(ViewGroup aView) {
		ViewGroup backgroundContainer =  aView;
		// set background color
		backgroundContainer.setBackgroundColor(getResources().getColor(R.color.listbg));
		// hide checkbox
		CheckBox cb = (CheckBox) backgroundContainer.findViewById(R.id.checkbox);
		cb.setChecked(false);
		cb.setVisibility(View.GONE);
	}

	@Override
	public String getMessage() {
		return getMyString("R.string.title_inbox_filter");
	}

	@Override
	public int getErrorCode() {
		return 50;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// The position indexes items directly because the adapter maps positions one to one onto
		// that list.
		FilterItem item = items.get(position);
		// Only the in-memory flag changes here; the model sees it on Apply or on the next onPause.
		item.selected = !item.selected;
		// update the row background
		ViewGroup backgroundContainer =  (ViewGroup)v.findViewById(R.id.background);
		if (item.selected)
		{
			highlightRow(backgroundContainer);
		}
		else
		{
			unhighlightRow(backgroundContainer);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.filters_fragment, menu);
		localizeMenu(menu);
	}

	public class FilterItem {
		public Spanned label;
		public String value;
		public FilterSection section;
		public boolean selected = false;
	}
	
	public class ItemComparator implements Comparator<FilterItem> {
		/**
		 *  Compares items by the plain text of their labels.
		 */
		@Override
		public int compare(FilterItem a, FilterItem b) {
			// Labels are compared as plain text after HTML decoding, in case-sensitive String
			// order, so "Zurich" sorts before "amsterdam".
			return a.label.toString().compareTo(b.label.toString());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MobiAuditBaseApplication.getInstance().applyCurrentLocale();
		// Without this the fragment's onCreateOptionsMenu is not called, and the Clear and Apply
		// items never appear.
		setHasOptionsMenu(true);
		density = getActivity().getResources().getDisplayMetrics().density;

		View inflatedView = inflater.inflate(R.layout.filters_layout, container, false);
		this.inflater = inflater;
		
	    // Prepare the sectioned list items
	    items = new ArrayList<FilterItem>();
	    ArrayList<FilterItem> tempItems = new ArrayList<FilterItem>();
	    
	    sections = new ArrayList<FilterSection>();
	   
	    ArrayList<Survey> allSurveys = filterStore.getAllSurveys();
	    // The HashSets drop duplicates, so a city shared by several surveys yields a single row.
	    HashSet<String> allCities = new HashSet<String>();
	    HashSet<String> allLocations = new HashSet<String>();
	    HashSet<String> allSurveysNames = new HashSet<String>();
	    for (Survey survey : allSurveys) {
	    	allCities.add(survey.getCity());
	    	allLocations.add(survey.getLocation());
	    	allSurveysNames.add(survey.getName());
	    }
	   
	    ItemComparator comparator = new ItemComparator();

	    // Missing groups fall back to empty sets below, so with no stored filters every row starts
	    // unselected.
	    HashMap<String, HashSet<String>> currentFilters = filterStore.getFilters();
	    HashSet<String> selectedCities = currentFilters.get("CITY");
	    if (selectedCities == null) {
	    	selectedCities = new HashSet<String>();
	    }
	    // Looked up with exactly the same key string, trailing space included, that
	    // locationSection.key holds.
	    HashSet<String> selectedLocations = currentFilters.get("LOCATION ");
	    if (selectedLocations == null) {
	    	selectedLocations = new HashSet<String>();
	    }
	    HashSet<String> selectedSurveys = currentFilters.get("SURVEY");
	    if (selectedSurveys == null) {
	    	selectedSurveys = new HashSet<String>();
	    }
				
		// Running start position of each section. With 3 cities and 2 locations, cities start at
		// 0, locations at 3 and surveys at 5.
		int count = 0;
	    FilterSection citySection = new FilterSection();
		citySection.title = getMyString("R.string.title_filter_city");
		citySection.key = "CITY";
	    // HashSet iteration order is arbitrary, hence the sort that follows.
	    for (String item : allCities.toArray(new String[0])) {
	    	FilterItem testItem = new FilterItem();
	    	// Only the label is decoded for display. value keeps the raw string, which is what the
	    	// selected check above and the saved filters use.
	    	testItem.label = Html.fromHtml(UrlEncoder.decode(item));
	    	testItem.value = item;
	    	testItem.section = citySection;
	    	testItem.selected = selectedCities.contains(item);
	    	tempItems.add(testItem);
	    }
	    // Each group is sorted on its own and then appended, so sorting never moves rows across
	    // sections.
	    Collections.sort(tempItems, comparator);
	    items.addAll(tempItems);
	    // A fresh list is needed so the next group does not re-add these items.
	    tempItems = new ArrayList<FilterItem>();
	    // The count equals the set size because each distinct string produced exactly one item.
	    citySection.count = allCities.size();
    	citySection.firstPosition = count;
    	count += allCities.size();
	    sections.add(citySection);
	    
	    FilterSection locationSection = new FilterSection();
	    locationSection.title = getMyString("R.string.title_filter_location");
		locationSection.key = "LOCATION ";
	    for (String item : allLocations.toArray(new String[0])) {
	    	FilterItem testItem = new FilterItem();
	    	testItem.label = Html.fromHtml(UrlEncoder.decode(item));
	    	testItem.value = item;
	    	testItem.section = locationSection;
	    	testItem.selected = selectedLocations.contains(item);
	    	tempItems.add(testItem);
	    }
	    Collections.sort(tempItems, comparator);
	    items.addAll(tempItems);
	    tempItems = new ArrayList<FilterItem>();
	    locationSection.count = allLocations.size();
	    locationSection.firstPosition = count;
    	count += allLocations.size();
	    sections.add(locationSection);
	    
	    FilterSection surveySection = new FilterSection();
	    surveySection.title = getMyString("R.string.title_filter_name");
		surveySection.key = "SURVEY";
	    for (String item : allSurveysNames.toArray(new String[0])) {
	    	FilterItem testItem = new FilterItem();
	    	testItem.label = Html.fromHtml(UrlEncoder.decode(item));
	    	testItem.value = item;
	    	testItem.section = surveySection;
	    	testItem.selected = selectedSurveys.contains(item);
	    	tempItems.add(testItem);
	    }
	    Collections.sort(tempItems, comparator);
	    items.addAll(tempItems);
	    surveySection.count = allSurveysNames.size();
	    surveySection.firstPosition = count;
	    // count is not advanced here since no section follows the survey group.
	    sections.add(surveySection);

	    AmazingListView amazing = (AmazingListView) inflatedView.findViewById(android.R.id.list);
	    // pinned header
	    amazing.setPinnedHeaderView(inflater.inflate(
	            R.layout.filter_list_header, amazing, false));
	    
	    //set the adapter
	    setListAdapter(new SectionListAdapter() {
			
			@Override
			protected void onNextPageRequested(int page) {
			}

			// Shows the inline header only on rows the list marks as heading a section; other rows
			// hide the container, so they show no empty header strip.
			@Override
			protected void bindSectionHeader(View header, int position, boolean showHeader) {
				if (showHeader) {
					header.findViewById(R.id.header_container).setVisibility(View.VISIBLE);
					TextView headerText = (TextView) header.findViewById(R.id.header);
					headerText.setVisibility(View.VISIBLE);
					FilterSection section = sections.get(getSectionForPosition(position));
					headerText.setTextColor(Color.WHITE);
					headerText.setText(section.title);
				} else {
					header.findViewById(R.id.header_container).setVisibility(View.GONE);
				}
			}
			
			@Override
			public void configurePinnedHeader(View header, int position, int alpha) {
				TextView textView = (TextView) header.findViewById(R.id.header);
				FilterSection section = sections.get(getSectionForPosition(position));
				textView.setText(section.title);
				
				// Moves alpha into the top byte: an alpha of 128 gives 0x80000000, so the text
				// becomes half-transparent white.
				int alphaBits = alpha << 24;

				textView.setTextColor(alphaBits | 0xffffff);
				// & binds tighter than |, so the accent colour keeps only its RGB bits and takes
				// the given alpha in place of its own.
				header.setBackgroundColor(alphaBits | 0xffffff & getResources().getColor(R.color.color_accent));
			}
			
			@Override
			public View getItemView(int position, View convertView, ViewGroup parent) {
				FilterItem item = items.get(position);
				// A new row is inflated on every call rather than reusing convertView, so each
				// row's styling is rebuilt from scratch.
				convertView = inflater.inflate(R.layout.filter_list_item, null);

				//assign your views
				TextView title = (TextView) convertView.findViewById(R.id.filterItemText);
				
				// background container
				ViewGroup backgroundContainer = (ViewGroup)convertView.findViewById(R.id.background);
				
				//set the data on the views
				title.setText(item.label);
		
				// Styling is taken from the item flag on every bind, so rows scrolled back into
				// view show the state set in onListItemClick.
				if (item.selected) {
					highlightRow(backgroundContainer);
				} else {
					unhighlightRow(backgroundContainer);
				}
				
				return convertView;
			}

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public int getPositionForSection(int section) {
				// An out-of-range section number returns -1 instead of throwing.
				if(sections.size() <= section)
					return -1;

				return sections.get(section).firstPosition;
			}

			@Override
			public int getSectionForPosition(int position) {
				// indexOf matches the section object by identity, since FilterSection does not
				// override equals; a position outside items throws.
				return sections.indexOf(items.get(position).section);
			}

			@Override
			public Object[] getSections() {
				return sections.toArray();
			}
	    	
	    });

		return inflatedView;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_clear)
		{
			// clear filter values
			skipSave = true; // otherwise, the "onPause" would re-add the filters!
			// Only the model's filters are emptied; the items keep their flags, which is why
			// skipSave must block the save in onPause.
			filterStore.clearFilters();
			// refresh inbox
			((MobiAudit) getActivity()).refreshInbox(true);
		}
		else if (item.getItemId() == R.id.menu_apply)
		{
			applyFilters();
		}

		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		// Save filters
		if (!skipSave) 
		{
			// Saves whatever selection the user left, even if Apply was never pressed.
			filterStore.applyFilters(items);
		} 
		else 
		{
			skipSave = false;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// Register this fragment
        MobiAudit overViewActivity = ((MobiAudit)getActivity());
        // The cast assumes the host activity is MobiAudit and fails with any other host.
        overViewActivity.activeFragment = this;
		super.onResume();
	}

	/**
	 * Performs the same save as onPause, then refreshes the inbox so the filtered list shows right
	 * away.
	 */
	void applyFilters()
	{
		filterStore.applyFilters(items);
		((MobiAudit) getActivity()).refreshInbox(true);
	}
}
