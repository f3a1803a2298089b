/*
 * Shows every stored profile as a list row with its username, short URL, an active or inactive
 * status image and a switch, reading each row live from the ProfileStore singleton. Tapping a row
 * asks the MobiAudit activity to open the edit screen with that profile's id, and the floating
 * button or add menu item asks it to open the add screen. The fragment registers with the store so
 * that data changes call refresh, which redraws the list on the UI thread. Flipping a switch
 * toggles the profile's active flag in the store, unless a sync is running, in which case a
 * warning is shown and the row is redrawn.
 */
package app.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import app.i18n.LocalizationManager;
import app.sync.SyncManager;

import dialogs.HasErrorCode;
import dialogs.HasMessage;
import dialogs.MessageDialog;

import com.NEWmobiAudit.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.opportunities.OpportunityManager;

/**
 * Implementing Refreshable is what lets the store call back into refresh once this fragment is
 * passed to setSettings in onCreateView.
 */
public class ProfileListFragment extends ListFragment implements ProfileStore.Refreshable, HasErrorCode, HasMessage{

    private static final String TAG = ProfileListFragment.class.toString();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Get the matching string from the LocalizationManager
     * @param localizationId
     * @return
     */
    private String getMyString(String localizationId ){
        return LocalizationManager.getInstance().getStringOrFallback(localizationId);
    }

    /**
     * Despite the parameter name, the text is shown exactly as given, so callers pass an already
     * localized string rather than a key.
     */
    private void showToast (String key) {
        Toast.makeText(this.getActivity(), key, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handle a profile status change in an active/inactive switch.  Show a Toast message about the status.
     * @param profileSwitch
     */
    private void onProfileToggled(CompoundButton profileSwitch) {
        // Both tags are set in getView. The Profile there is the object from when the row was
        // drawn, so only its id is used, and the store's return value supplies the new state.
        Profile p = (Profile) profileSwitch.getTag(R.id.keyProfileListItem);
        ImageView status_img = (ImageView) profileSwitch.getTag(R.id.keyProfileListStatusImage);

        //set active to the opposite of what it currently is
        p = ProfileStore.getInstance().toggleProfileActive(p.getId());

        // Message and image follow the new state: for example, an active profile becomes inactive,
        // gets the deactivated image, loses its opportunity rows and shows the deactivated text.
        String toastMsg = null;
        if (p.getActive()) {
            status_img.setImageResource(R.drawable.profile_active);
            toastMsg = "R.string.profile_activated";
        } else {
            status_img.setImageResource(R.drawable.profile_deactived);
            // Only deactivation touches opportunity rows. Activating a profile adds nothing back
            // here.
            OpportunityManager.getInstance().removeProfileRows(p.getId());
            toastMsg = "R.string.profile_deactivated";
        }
        showToast(getMyString(toastMsg));
    }

    private void setMenuTitles(Menu menu){

        MenuItem menuItem = menu.findItem(R.id.menu_add_profile);
         menuItem.setTitle(getMyString("R.string.button_add_profile"));
    }

    /**
     * Get the localized message for the fragment
     * @return String message   (the title of the fragment)
     */
    @Override
    public String getMessage() {
        return getMyString("R.string.title_profiles");
    }

    /**
     * Get the error code for this fragment
     * @return
     */
    @Override
    public int getErrorCode() {
        // Fixed code for this screen, different from the 33 returned by the edit fragment.
        return 31;
    }

    /** Called when the underlying data changes */
    @Override
    public void refresh () {
        // The store may call this while the fragment is detached, when getActivity is null and
        // nothing happens. Otherwise the redraw is posted to the UI thread, since the call can
        // arrive from another thread.
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                }
            });
        }
    } //end refresh()

    /**
     * Passes the id of the selected profile to the MobiAudit so it can be edited.
     * @param listView
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        MobiAudit activity = (MobiAudit)getActivity();
        // The clicked position is used directly as a store index, which holds because the
        // adapter's getItem reads getProfileAt with the same position. The activity receives the
        // profile's id, not the position.
        activity.showEditProfile(ProfileStore.getInstance().getProfileAt(position).getId());
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_list_fragment, menu);

        MenuItem addProfileMenuItem = menu.findItem(R.id.menu_add_profile);
        // The add item is inflated but hidden, so adding normally goes through the floating
        // button. The item is still handled in onOptionsItemSelected.
        addProfileMenuItem.setVisible(false);

        setMenuTitles(menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStates) {

        // get the base application
        MobiAuditBaseApplication baseApp = MobiAuditBaseApplication.getInstance();
        // apply the current locale
        baseApp.applyCurrentLocale();

        setHasOptionsMenu(true);

        // A separate inflater from the activity is used and the view is inflated without a parent,
        // so the passed inflater and container are not used.
        LayoutInflater inflat = LayoutInflater.from(this.getActivity());
        View master = inflat.inflate(R.layout.settings_profiles_list, null);

        //add profile Floating Action Button
        FloatingActionButton fab = (FloatingActionButton) master.findViewById(R.id.add_profile_button);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobiAudit activity = (MobiAudit)getActivity();
                activity.showAddProfile();
            }
        });

        final ProfileStore ps = ProfileStore.getInstance();
        // Registration must happen before the list is shown, so that store changes reach refresh.
        ps.setSettings(this);
        BaseAdapter adapter = new BaseAdapter(){
            final LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            @Override
            public int getCount() {
                // Count and items are read from the store on every call rather than copied, so a
                // notifyDataSetChanged is enough to show current data.
                return ps.getProfileCount();
            }

            @Override
            public Object getItem(int selected) {
                return ps.getProfileAt(selected);
            }

            @Override
            public long getItemId(int position) {
                // The item id is the row position, not a profile id.
                return position;
            }

            @Override
            public View getView(int position, View v, ViewGroup parent) {
                // A new row is inflated on every call and the recycled view is ignored, so each
                // row gets a fresh switch without an earlier listener.
                View row = layoutInflater.inflate(R.layout.settings_profiles_list_row, null);

                Profile p = ps.getProfileAt(position);
                String username = p.getUsername();
                String profileUrl = p.getUrlShort();

                TextView title = (TextView) row.findViewById(R.id.profileListTitle);
                title.setText(username);
                TextView subTitle = (TextView) row.findViewById(R.id.profileListSubTitle);
                subTitle.setText(profileUrl);

                ImageView status_img = (ImageView) row.findViewById(R.id.profileListImage);
                SwitchCompat sw = (SwitchCompat) row.findViewById(R.id.status_switch);

                // The switch is set before its listener is attached below, so showing the stored
                // state does not trigger a toggle.
                if(p.getActive()){
                    status_img.setImageResource(R.drawable.profile_active);
                    sw.setChecked(true);
                }
                else{
                    status_img.setImageResource(R.drawable.profile_deactived);
                    sw.setChecked(false);
                }

                // The switch status changes are not allowed when the tour mode is enabled.
                if (MobiAuditBaseApplication.isTourShown()) {
                    // In tour mode the switch is drawn in its stored state but cannot be changed.
                    sw.setEnabled(false);
                }

                //to get the sw and status_img in the listener
                sw.setTag(R.id.keyProfileListItem, p);
                sw.setTag(R.id.keyProfileListStatusImage, status_img);
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // While a sync runs the change is refused. The dialog is shown and the
                        // list is redrawn from the store, and because rows are re-inflated, the
                        // switch goes back to the stored state.
                        if (SyncManager.getInstance().syncing) {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            MessageDialog f = MessageDialog.create();
                            f.setTitle(getMyString("R.string.title_warning"));
                            f.setMessage(getMyString("R.string.message_error_syncing"));
                            f.setOkButton(getMyString("R.string.button_ok"));
                            f.show(fm, "SYNCING_WARNING");
                            notifyDataSetChanged();
                        } else {
                            onProfileToggled(buttonView);
                        }
                    }
                });
                return row;  //must return the object
            }
        };

        setListAdapter(adapter);
        return master;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Reached only if the hidden item is shown or triggered some other way, and it does
            // the same as the floating button.
            case R.id.menu_add_profile:
                MobiAudit activity = (MobiAudit)getActivity();
                activity.showAddProfile();
                break;
        }
        // The superclass is called for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

}
