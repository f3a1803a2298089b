package app.profile;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.i18n.LocalizationManager;
import app.sync.ServerApi;

import dialogs.BaseAlertDialog;
import dialogs.HasErrorCode;
import dialogs.HasMessage;
import dialogs.MessageDialog;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.ShopperPreferences;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

/**
 * The fragment used to edit or delete a Profile
 *
 */
public class ProfileEditFragment extends Fragment implements DialogInterface.OnClickListener,HasErrorCode, HasMessage{

    private static final String TAG = "ProfileEditFragment";

    View rootView;

    private UrlSpinnerHelper urlHelper;

    /**
     * Saved-state key for the profile id, read back in onCreateView.
     */
    private static final String BUNDLEKEY_PROFILEID = "profileId";

   /**
    * Saved-state key for the deleting flag, so a pending delete confirmation survives recreation.
    */
   private static final String BUNDLEKEY_DELETING = "BUNDLEKEY_DELETING";

    //this profileId is set in the setProfileId method below
    static String profileId;

    //whether the profile is being deleted - kept in the saved state so it survives a screen rotation
    boolean deleting = false;

    /**
     * Get the matching string from the LocalizationManager
     * @param localizationId
     * @return
     */
    private String getMyString(String localizationId ){
        return LocalizationManager.getInstance().getStringOrFallback(localizationId);
    }


    /**
     * Update the credentials of the edited profile in the ProfileStore model
     * @param username
     * @param password
     * @param url
     */
    private void saveProfile(String username, String password, String url) {
        // The store is updated before the activity is flagged and refreshed, so the refresh reads
        // the edited credentials.
        ProfileStore.getInstance().updateCredentials(profileId, username, password, url);

        // The host activity must be a MobiAudit; a detached fragment gets null here and the next
        // call throws.
        MobiAudit activity = (MobiAudit)getActivity();

        activity.setProfileUpdated(true);

        activity.refreshProfiles();

        GeoTrackingService.resetState();
    }

    /**
     * Ask the user to confirm that they want to delete the profile
     */
    private void confirmDelete() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        // Set before the dialog is shown, because onClick uses this flag to choose between
        // deleting and saving.
        deleting = true;
        // This static title is the tag that onClick reads back to recognise the delete dialog; the
        // two strings must stay identical.
        BaseAlertDialog.setDefaultTitle("DIALOG_CONFIRM_DELETE_PROFILE");
        BaseAlertDialog f = BaseAlertDialog.create();
        f.setTitle(getMyString("R.string.title_delete_profile"));
        f.setMessage(getMyString("R.string.message_delete_profile"));

        f.setOkButton(getMyString("R.string.button_confirm"));
        f.setCancelButton(getMyString("R.string.button_cancel"));

        // The positive listener is static, so it is set again here to make sure this fragment
        // receives the confirmation.
        BaseAlertDialog.setDefaultPositiveListener(this);
        f.show(fm, "confirmDialog");
    }

    /**
     * Validate the form data and persist to the profile model.Displays warning notices when data entry is not valid.
     */
    private void submitForm(){
        EditText usernameEdit = (EditText) rootView.findViewById(R.id.profileEditUsername);
        EditText passwordEdit = (EditText) rootView.findViewById(R.id.profileEditPassword);
        EditText urlEdit = (EditText) rootView.findViewById(R.id.profileURL);

        String username = usernameEdit.getText().toString();    //will return "" if empty
        String password = passwordEdit.getText().toString();
        String url = urlEdit.getText().toString();

        // If any field is empty, only the warning is shown and nothing is saved.
        if ((username.length() == 0) || (password.length() == 0) || (url.length() == 0)) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            MessageDialog f = MessageDialog.create();
            f.setTitle(getMyString("R.string.title_all_fileds_required"));
            f.setMessage(getMyString("R.string.message_all_fields_required"));
            f.setOkButton(getMyString("R.string.button_ok"));

            f.show(fm, "dialog");
        } else {
            // If the URL fails validation, the method returns without saving.
            if(!AddProfileFragment.isValidUrl(url, ((MobiAudit)getActivity()))) {
                return;
            }
            //save it with https
            if (url.startsWith("http://")) {
                url = "https://" + url.substring("http://".length());
            } else if (!url.startsWith("https://")) {
                url = "https://" + url;
            }
            if (url.endsWith("...")) {
                url = url.substring(0, url.length() - 2) + "auditvendor.example";
            }

            saveProfile(username, password, url);
        }
    }

    /**
     * Populate the Strings that change based on the selected localization
     * @param menu
     */
    private void setMenuTitles(Menu menu){

        // get the MenuItem and set the title
        MenuItem menuItem = menu.findItem(R.id.menu_delete);
        menuItem.setTitle(getMyString("R.string.button_delete"));

        MenuItem menuItemSaveProfileButton = menu.findItem(R.id.menu_save);
        menuItemSaveProfileButton.setTitle(getMyString("R.string.button_save"));
    }

    private void setupLayoutStrings(View v){
        // get the EditText from the layout and set the hint
        EditText editText = (EditText) v.findViewById(R.id.profileEditUsername);
        editText.setHint(getMyString("R.string.hint_username"));

        editText = (EditText) v.findViewById(R.id.profileEditPassword);
        editText.setHint(getMyString("R.string.hint_password"));

        editText = (EditText) v.findViewById(R.id.profileURL);
        editText.setHint(getMyString("R.string.hint_server_url_edit"));
    }

    public ProfileEditFragment() {}

    /**
     * Get the localized message for the fragment
     * @return String message   (the title of the fragment)
     */
    @Override
    public String getMessage() {
        return getMyString("R.string.title_edit_profile");
    }

    /**
     * Get the error code for this fragment
     * @return
     */
    @Override
    public int getErrorCode() {
        return 33;
    }

    /**
     * The profile is used to display username, password, url for editing
     */
    public void loadProfile(){
        // This needs rootView to be inflated and profileId to name a stored profile; an unknown id
        // gives a null profile and the getters throw.
        Profile p = ProfileStore.getInstance().getProfile(profileId);

        EditText editText = (EditText) rootView.findViewById(R.id.profileEditUsername);
        editText.setText(p.getUsername());

        editText = (EditText) rootView.findViewById(R.id.profileEditPassword);
        editText.setText(p.getPassword());

        editText = (EditText) rootView.findViewById(R.id.profileURL);
        editText.setText(p.getUrl());

    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // get the default title which would tag to a specific dialog
        String dialogTag = BaseAlertDialog.getDefaultTitle();

        // check if this call is meant for delete profile confirmation dialog
        if("DIALOG_CONFIRM_DELETE_PROFILE".equals(dialogTag) ){
            // The flag separates a delete confirmation from a save confirmation that reuses the
            // same dialog tag.
            if(deleting){
                // The profile is read before deletion so the background unregister still has its
                // data once the store no longer holds it.
                final Profile profile = ProfileStore.getInstance().getProfile(profileId);
                ProfileStore.getInstance().deleteProfile(profileId);
                OpportunityManager.getInstance().removeProfileRows(profileId);

                // reset language if there are no profiles left
                if(ProfileStore.getInstance().getActiveProfiles().size() == 0)
                	ShopperPreferences.getInstance().setLanguage("");
               
                MobiAudit activity = (MobiAudit)getActivity();

                activity.refreshProfiles();

                //unregister from the server
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        ServerApi.unregisterNotification(profile);
                        return null;
                    }
                };

                // The thread pool executor runs the unregister in parallel, so it does not queue
                // behind other AsyncTasks on the serial default executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else{
                //not deleting, saving profile edits
                EditText usernameEditText = (EditText) rootView.findViewById(R.id.profileEditUsername);
                String username = usernameEditText.getText().toString();

                EditText passwordEditText = (EditText) rootView.findViewById(R.id.profileEditPassword);
                String password = passwordEditText.getText().toString();

                EditText urlEditText = (EditText) rootView.findViewById(R.id.profileURL);
                String url = urlEditText.getText().toString();

                saveProfile(username, password, url);
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_profile_fragment, menu);
        setMenuTitles(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStates) {

        // get the base application
        MobiAuditBaseApplication baseApp = MobiAuditBaseApplication.getInstance();
        // apply the current locale
        baseApp.applyCurrentLocale();


        setHasOptionsMenu(true);

        // The listener is registered again on every view creation, so a dialog restored after
        // recreation reports to the current instance.
        BaseAlertDialog.setDefaultPositiveListener(this);

        rootView = inflater.inflate(R.layout.settings_profiles_edit, container, false);

        // get the layout elements of username, password, url and set the strings
        setupLayoutStrings(rootView);

        EditText edText = (EditText) rootView.findViewById(R.id.profileEditPassword);
        // Password inputs otherwise render in a monospace face; this keeps the password field in
        // the same font as the other fields.
        edText.setTypeface(Typeface.DEFAULT);

        //restore the state if the activity was destroyed and recreated
        if (savedInstanceStates != null) {
            profileId = savedInstanceStates.getString(BUNDLEKEY_PROFILEID);
            deleting = savedInstanceStates.getBoolean(BUNDLEKEY_DELETING);
        }

        // The profile is loaded before the URL helper is bound, because the helper may overwrite
        // the URL field with the spinner choice or a fixed URL.
        loadProfile();
        Profile p = ProfileStore.getInstance().getProfile(profileId);
        this.urlHelper = new UrlSpinnerHelper();
        this.urlHelper.bindUrlSpinner(this.rootView, this, p.getUrl());

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While the tour is shown, save and delete are blocked; the user sees only a warning.
        if (MobiAuditBaseApplication.isTourShown()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            MessageDialog f = MessageDialog.create();
            f.setTitle(getMyString("R.string.title_warning"));
            f.setMessage(getMyString("R.string.message_tour_opperation_not_allowed"));
            f.setOkButton(getMyString("R.string.button_ok"));

            f.show(fm, "dialog");
            // call the super class so it can handle it
            return super.onOptionsItemSelected(item);
        }

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_save:
                this.submitForm();
                break;
            case R.id.menu_delete:
                confirmDelete();
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLEKEY_PROFILEID, profileId);
        outState.putBoolean(BUNDLEKEY_DELETING,deleting);
        super.onSaveInstanceState(outState);
    }

    /**
     * profileId is static, so this sets it for every instance of the fragment, not only this one.
     */
    public void setProfileId(String profileId){
        this.profileId = profileId;
    }
}
