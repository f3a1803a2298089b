package app.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.i18n.LocalizationManager;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.URLListItem;
import com.cylara.mobiaudit.model.UrlListLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes care of binding the url list spinner of the profile screens.
 */
public class UrlSpinnerHelper {
	/**
	 * Shows the url list spinner when a url list is available, otherwise
	 * shows a fixed, disabled url field.
	 */
	public void bindUrlSpinner(View rootView, final Fragment fragment, String currentUrl) {
    	UrlListLoader urlListLoader = UrlListLoader.getInstance();

    	//show/hide the url spinner list view depending on url list availability
    	final Spinner urlListView = (Spinner) rootView.findViewById(R.id.urlList);
    	final EditText urlEditText = (EditText) rootView.findViewById(R.id.profileURL);

    	if (urlListLoader.isRefreshable()) {
    		urlListView.setVisibility(View.VISIBLE);
    		urlEditText.setVisibility(View.GONE);

    		// The loader's list is copied so inserting the placeholder does not change it.
    		final List<URLListItem> listItems = new ArrayList<>(urlListLoader.getUrls());
    		URLListItem initialItem = new URLListItem();
    		initialItem.setName(this.translate("R.string.label_select_url"));
    		// The placeholder sits at index 0 and sets no URL.
    		listItems.add(0, initialItem);

    		ArrayAdapter<URLListItem> adapter = new ArrayAdapter<URLListItem>(
			    	fragment.getActivity(),
    				R.layout.url_list_item,
    				R.id.name2,
    				listItems) {

    			@Override
    			public View getDropDownView(int position, View convertView, ViewGroup parent) {
    				// The dropdown rows use the same layout and text as the closed spinner.
    				return getView(position, convertView, parent);
    			}

    			@Override
    			public View getView(int position, View convertView, ViewGroup parent) {
    				View view = convertView;
    				if (view == null) {
    					LayoutInflater inflater = LayoutInflater.from(this.getContext());
    					view = inflater.inflate(R.layout.url_list_item, parent, false);
    				}

    				TextView textView = (TextView) view.findViewById(R.id.name);
    				textView.setText(this.getItem(position).getName());

    				// The custom code fills R.id.name, and the base adapter then fills R.id.name2
    				// in the same view.
    				return super.getView(position, view, parent);
    			}
    		};

    		urlListView.setAdapter(adapter);

    		//select the item matching the current url, if any
    		int selectedIndex = 0;
    		if(currentUrl != null) {
	    		for (int i = 0; i < listItems.size(); i++) {
	    			URLListItem item = listItems.get(i);
	    			// Items are matched by URL or by name. Items without a URL, such as the
	    			// placeholder, are skipped. Index 0 means no match, so the selection is left
	    			// unchanged.
	    			if(item.getUrl() != null && (item.getUrl().equals(currentUrl) || item.getName().equals(currentUrl))) {
	    				selectedIndex = i;
	    				break;
	    			}
	    		}
	    		if(selectedIndex != 0)
	    			urlListView.setSelection(selectedIndex);
    		}

    		AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Adapter adapter = parent.getAdapter();
					URLListItem item = (URLListItem) adapter.getItem(position);
					// The chosen URL is copied into the hidden text field, which is where the
					// fragments read it from.
					urlEditText.setText(item.getUrl());
					urlEditText.setVisibility(View.GONE);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					urlEditText.setText("");
				}
    		};
    		urlListView.setOnItemSelectedListener(selectedListener);
    	}
    	//hide editable text field if there is no way for a user to modify it
    	else {
    		urlListView.setVisibility(View.GONE);
    		urlEditText.setEnabled(false);
    		// Without a URL list, the field shows the current URL, or else a fixed one, that cannot
    		// be edited, greyed out.
    		urlEditText.setText(currentUrl != null ? currentUrl : "https://www.fieldvisits.example");
    		urlEditText.setTextColor(0xFFB2B2B2);

    		//tint the url icon
    		ViewParent iconDest = urlEditText.getParent();
    		// The icon is found two parents up, so this depends on how the layout nests the URL
    		// field.
    		iconDest = iconDest.getParent();
    		ImageView img = (ImageView) ((ViewGroup) iconDest).findViewById(R.id.profile_url_icon);
    		img.setColorFilter(0xFFB2B2B2);
    	}
    }


	/** Get the matching string from the LocalizationManager */
	private String translate(String id) {
		return LocalizationManager.getInstance().getStringOrFallback(id);
	}

}
