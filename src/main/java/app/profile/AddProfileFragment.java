/*
 * Screen for adding an account profile. It reads a username, password and server URL, checks them,
 * rewrites the URL to https, and tests the credentials by fetching the inbox on a background task.
 * Submission comes from the save menu item or the keyboard's enter/done action and always goes
 * through submitForm, whose _busy flag blocks a second request while one is pending. A usable
 * inbox response stores country, language and URL in the shopper preferences, waits for the
 * activity's permission check, and then creates, stores and activates the profile. onPause cancels
 * a running request, and a layout listener hides the tour prompt while the on-screen keyboard
 * appears to be open.
 */
package app.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import dialogs.HasErrorCode;
import dialogs.HasMessage;
import dialogs.MessageDialog;
import dialogs.ProgressDialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.ShopperPreferences;
import com.cylara.mobiaudit.model.UrlListLoader;
import com.cylara.mobiaudit.tracking.GeoTrackingService;
import app.i18n.LocalizationManager;
import app.storage.HttpClient;
import app.sync.ServerApi;
import permissions.PermissionGrantListener;
import notifications.InboxNotifier;

import java.util.UUID;

public class AddProfileFragment extends Fragment implements HasErrorCode, HasMessage {
    /**
     * Binds the server URL spinner on the form, with an optional URL taken from the fragment
     * arguments.
     */
    private UrlSpinnerHelper _profileForm;
    /**
     * Kept so onPause can cancel the inbox request if it is still running.
     */
    private AsyncTask<Void, Void, String> syncTask;
    /**
     * Set by submitForm and cleared only when the request ends: on failure, after the profile is
     * created, or when onPause cancels it.
     */
    private boolean _busy;
    View rootView;
    private boolean _profileCreated;
    /**
     * When set, the next profile created is flagged as a demo profile, and the flag is then reset
     * so it applies only once.
     */
    private boolean demoPending;
    /**
     * Height difference, in pixels, above which the keyboard is treated as open; read from a
     * dimension resource in onCreateView.
     */
    private int tourThresholdPx;
    private View tourModeView;

    /**
     * Argument-bundle key whose string value prefills the username field.
     */
    public static String usernamePrefillArg = "ARG_USERNAME_PREFILL";

    /**
     * Argument-bundle key whose string value is handed to the URL spinner helper as the prefilled
     * server URL.
     */
    public static String urlPrefillArg = "ARG_URL_PREFILL";


    private void hideTourMode()
    {
        if (tourModeView != null)
            tourModeView.setVisibility(View.GONE);
    }

    /**
     * Registers a one-shot listener, then asks the activity to check permissions, so the profile
     * is created only once the permissions are granted. The listener clears itself after it runs,
     * so a later grant does not create the profile a second time.
     */
    private void createProfileWhenReady(final String username, final String password, final String url) {
        final MobiAudit mobiAudit = (MobiAudit)getActivity();

        mobiAudit.setPermissionGrantListener(new PermissionGrantListener() {
            @Override
            public void onGranted() {
                finishCreateProfile(username, password, url);
                mobiAudit.setPermissionGrantListener(null);
            }
        });

        mobiAudit.checkPermissions();
    }

    /**
     * The profile count is read before the new profile is added. Zero therefore means this is the
     * first profile: the inbox opens and the activity records that flag. Otherwise the profile
     * list is shown.
     */
    private void createProfile(String username, String password, String url) {
        ProfileStore profileStore = ProfileStore.getInstance();
        int profileCount = profileStore.getProfileCount();

        Profile profile = new Profile(username, password, url);
        profile.setId(UUID.randomUUID().toString());

        // Consumes the one-time demo request so that only this profile gets the demo flag.
        if (demoPending) {
            demoPending = false;
            profile.setMobalyticsDemo(true);
        }

        profileStore.addProfile(profile);
        // The added profile is the one the portal, push and the portal's bridges work for.
        profileStore.setActiveProfile(profile.getId());

        AuditLog.log(profile.getId(), "0", "PRF CRT", "Profile Created." );

        MobiAudit mobiAudit = (MobiAudit) getActivity();
        // Tells the activity that the stored profiles changed, before it navigates away.
        mobiAudit.setProfilesChanged(true);

        if (profileCount > 0) {
            mobiAudit.showProfileList();
        } else {
            mobiAudit.firstProfileAdded = true;
            mobiAudit.openInbox(true);
        }

        // Clears the tracking service's state so that it starts fresh under the newly active
        // profile.
        GeoTrackingService.resetState();
    }

    /**
     * Looks up the instructions item, so it must run while that item is still in the menu;
     * removing it first would make findItem return null.
     */
    private void setMenuTitles(Menu menu) {
        menu.findItem(R.id.menu_instructions).setTitle(getMyString("R.string.button_instructions"));
        menu.findItem(R.id.menu_save).setTitle(getMyString("R.string.button_add"));
    }

    private void showError(String message) {
        showErrorDialog(message, null);
    }

    /**
     * Builds and shows a localized error dialog. The exception may be null, as it is when called
     * from showError.
     */
    private void showErrorDialog(String message, Exception exception) {
        MessageDialog errorDialog = MessageDialog.create();
        errorDialog.setTitle(getMyString("R.string.title_error"));
        errorDialog.setMessage(message);
        errorDialog.setError(exception);
        errorDialog.setOkButton(getMyString("R.string.button_ok"));

        errorDialog.show(getActivity().getSupportFragmentManager(), "message_error");
    }

    private void setupLayoutStrings( View rootView ) {
        ((EditText)rootView.findViewById(R.id.profileAddUsername)).setHint(getMyString("R.string.hint_username"));
        ((EditText)rootView.findViewById(R.id.profileAddPassword)).setHint(getMyString("R.string.hint_password"));
        ((EditText)rootView.findViewById(R.id.profileURL)).setHint(getMyString("R.string.hint_server_url"));
        ((TextView)rootView.findViewById(R.id.tour_mode_add_profile)).setText(getMyString("R.string.message_add_profile_take_a_tour"));
        ((Button)rootView.findViewById(R.id.take_a_tour)).setText(getMyString("R.string.title_tour_mode"));
    }

    private void showTourMode()
    {
        if (tourModeView != null)
            tourModeView.setVisibility(View.VISIBLE);
    }

    public static boolean isValidUrl(String url, MobiAudit mobiAudit) {
        final String PATTERN = "^(http:\\/\\/|https:\\/\\/|)[a-zA-Z0-9]+(([\\-\\.]{1}[a-zA-Z0-9]+)*(:[0-9]{1,5})?(\\/[a-zA-Z0-9\\-\\_]*)*|\\.\\.\\.)$";
        if (url.matches(PATTERN)) {
            return true;
        } else {
            FragmentManager fragmentManager = mobiAudit.getSupportFragmentManager();
            MessageDialog messageDialog = MessageDialog.create();
            messageDialog.setTitle(LocalizationManager.getInstance().getStringOrFallback("title_error"));
            messageDialog.setMessage(LocalizationManager.getInstance().getStringOrFallback("ma_sync_wrong_url"));
            messageDialog.setOkButton(LocalizationManager.getInstance().getStringOrFallback("R.string.button_ok"));
            messageDialog.show(fragmentManager, "dialog");
            return false;
        }
    }

    private void setEnterKeyListener(EditText urlInput) {
        // Submits on a hardware Enter key-down or on the soft keyboard's Done action. Returning
        // false leaves the event to the default handling as well.
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        actionId == EditorInfo.IME_ACTION_DONE
                        ) {
                    submitForm();
                }
                return false;
            }
        });

    }

    private String getMyString(String string_key) {
        return LocalizationManager.getInstance().getStringOrFallback(string_key);
    }

    /**
     * Runs from the permission listener and is the point where a successful submission finally
     * clears _busy.
     */
    private void finishCreateProfile(String username, String password, String url) {
        createProfile(username, password, url);

        _busy = false;
    }

    private void startTour() {
        MobiAudit mobiAudit = (MobiAudit) getActivity();
        mobiAudit.showAddProfileInstructions();
    }

    /**
     * Guards against double submission, for example Enter and the save menu item used in quick
     * succession. When validation fails, _busy is cleared at once. When it succeeds, the async
     * task or onPause clears it.
     */
    private void submitForm() {
        if (_busy) {
            return;
        }

        _busy = true;

        if (!validateAndSubmit()) {
            _busy = false;
        }
    }

    /**
     * Returns true only once the inbox request has been started. Each early exit shows a dialog
     * and returns false so submitForm can clear _busy. No profile can be added while the tour is
     * shown.
     */
    private boolean validateAndSubmit() {

        if (MobiAuditBaseApplication.isTourShown()) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            MessageDialog messageDialog = MessageDialog.create();
            messageDialog.setTitle(getMyString("R.string.title_warning"));
            messageDialog.setMessage(getMyString("R.string.message_tour_opperation_not_allowed"));
            messageDialog.setOkButton(getMyString("R.string.button_ok"));
            messageDialog.show(fragmentManager, "dialog");

            return false;
        }

        // Hide on-screen keyboard if showing.
        if (rootView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);
        }

        // Reads the form fields from the view tree saved in onCreateView.
        String username = ((EditText)rootView.findViewById(R.id.profileAddUsername)).getText().toString();
        String password = ((EditText)rootView.findViewById(R.id.profileAddPassword)).getText().toString();
        String url = ((EditText)rootView.findViewById(R.id.profileURL)).getText().toString();

        if (username.length() == 0 || password.length() == 0 || url.length() == 0 ) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            MessageDialog messageDialog = MessageDialog.create();
            messageDialog.setTitle(getMyString("R.string.title_all_fileds_required"));
            messageDialog.setMessage(getMyString("R.string.message_all_fields_required"));
            messageDialog.setOkButton(getMyString("R.string.button_ok"));
            messageDialog.show(fragmentManager, "dialog");
            return false;
        }


        if (!isValidUrl(url, (MobiAudit)getActivity())) {
            return false;
        }

        // FIX URL


        if (url.startsWith("http://")) {
            url = "https://" + url.substring(7);
        } else if (!url.startsWith("https://")) {
            url = "https://" + url;
        }

        // A trailing "..." is expanded to the default domain
        if (url.endsWith("...")) {
            url = url.substring(0, url.length()-2) + "auditvendor.example";
        }

        startSync(username, password, url);

        return true;
    }

    @SuppressLint("NewApi")
    private void startSync(final String username, final String password, final String url) {
        // The loading dialog is shown before the task starts and is dismissed either in
        // onPostExecute or in onPause.
        showLoadingDialog(getMyString("R.string.message_loading"));

        syncTask = new AsyncTask<Void, Void, String> () {
            // Built on the background thread from the same credentials and URL, then passed to the
            // inbox handler in onPostExecute.
            private Profile profile;

            @Override
            protected String doInBackground(Void... voids) {
               profile = new Profile(username, password, url);
               // A null return is treated in onPostExecute as a failure to connect.
               return ServerApi.getInbox(profile);
            }

            @Override
            protected void onPostExecute(String result) {
                dismissLoadingDialog();

                // A null result means the server could not be reached, and the error dialog
                // carries the HTTP client's last recorded error. Responses are then classified by
                // plain substring search: "authenticationFailure" with "AccountBlocked" means the
                // account is blocked, or needs a forced password change if "ForcePasswordChange"
                // also appears. Without "AccountBlocked" it means a wrong password.
                if (result == null) {
                    showErrorDialog(
                        getMyString("R.string.sync_unable_to_connect_to_server") +
                        " " + getMyString("R.string.sync_try_again"),
                        HttpClient.lastError);
                } else if (result.indexOf("authenticationFailure") > -1) {
                    int jsonError = result.indexOf("AccountBlocked");

                    if (jsonError > -1) {
                        if (result.contains("ForcePasswordChange")) {
                            showError (getMyString("ma_message_force_password_change_add_profile"));
                        } else {
                            showError (getMyString("ma_message_account_blocked"));
                        }
                    } else {
                        showError(getMyString("R.string.sync_wrong_password"));
                    }
                } else {
                    try {
                        // Any other response is parsed as an Inbox with Gson. A parse failure or a
                        // missing inbox detail lands in the catch below.
                        final Inbox inbox = new com.google.gson.GsonBuilder().create().fromJson(result, Inbox.class);

                        // If the inbox handler reports that it dealt with the response itself, no
                        // profile is created and the form becomes usable again.
                        if (InboxNotifier.handleInbox(AddProfileFragment.this, profile, inbox))
                        {
                            _busy = false;
                            return;
                        }

                        final String language = inbox.getInboxDetails().language;
                        final String country = inbox.getInboxDetails().country;

                        ShopperPreferences.getInstance().setCountry(country);
                        ShopperPreferences.getInstance().setUrl(url);
                        ShopperPreferences.getInstance().setLanguage(language);

                        createProfileWhenReady(username, password, url);

                        // _busy stays set until the profile has been created
                        super.onPostExecute(result);
                        // Returning here skips the _busy reset below, so the form stays locked
                        // until finishCreateProfile runs.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorDialog(getMyString("R.string.sync_sync_faild") + " " + getMyString("R.string.sync_try_again"), e);

                        _busy = false;
                    }
                }

                _busy = false;

                super.onPostExecute(result);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        };

        // Runs on the shared thread pool rather than the default serial executor, so other pending
        // async tasks cannot hold it up.
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void dismissLoadingDialog() {
        try {
            // Finds the dialog by the same tag that showLoadingDialog uses. Dismissing it while
            // allowing state loss lets this run after the activity has saved its state. Any
            // failure, such as a detached fragment, is only printed.
            ProgressDialogFragment dialogFragment = (ProgressDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING");
            if (dialogFragment != null) {
                dialogFragment.dismissAllowingStateLoss();
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    public void showLoadingDialog(String message) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setMessage(message);
        // Not cancelable, so the user cannot close the dialog while the request is still running.
        dialog.setCancelable(false);
        dialog.show(getActivity().getSupportFragmentManager(), "DIALOG_LOADING");
    }

    @Override
    public String getMessage() {
        return getMyString("R.string.title_add_profile");
    }

    @Override
    public int getErrorCode() {
        // Fixed code reported through the HasErrorCode interface.
        return 32;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.add_profile_fragment, menu);
        setMenuTitles(menu);
        // Titles are set while the instructions item still exists, and then it is removed, so only
        // the remaining inflated items are shown.
        menu.removeItem(R.id.menu_instructions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Applies the app's selected locale before any localized strings are read for the layout.
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();

        rootView = inflater.inflate(R.layout.settings_profiles_add, container, false);

        setupLayoutStrings(rootView);

        rootView.findViewById(R.id.take_a_tour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTour();
            }
        });

        ((EditText)rootView.findViewById(R.id.profileAddPassword)).setTypeface(Typeface.DEFAULT);

        ProfileStore ps = ProfileStore.getInstance();

        int profileCount = ps.getProfileCount();

        _profileCreated = false;

        Bundle arguments = getArguments();
        String autoProfileUrl = null;

        if (arguments != null && arguments.containsKey(urlPrefillArg)) {
            autoProfileUrl = arguments.getString(urlPrefillArg);
        }

        if (arguments != null && arguments.containsKey(usernamePrefillArg)) {
            String username = arguments.getString(usernamePrefillArg);
            EditText profileUsername = rootView.findViewById(R.id.profileAddUsername);
            profileUsername.setText(username);
        }

        _profileForm = new UrlSpinnerHelper();
        _profileForm.bindUrlSpinner( rootView, this, autoProfileUrl );

        // Enter/Done submits from the URL field when the URL list is refreshable, and from the
        // password field otherwise.
        if (UrlListLoader.getInstance().isRefreshable()) {
            setEnterKeyListener((EditText)rootView.findViewById(R.id.profileURL));
        } else {
            setEnterKeyListener((EditText)rootView.findViewById(R.id.profileAddPassword));
        }

        setHasOptionsMenu(true);

        // Hide take a tour to allow showing keyboard
        tourThresholdPx = getResources().getDimensionPixelSize(R.dimen.hide_tour_mode_threshold);

        final View rootLayout = rootView.findViewById(R.id.root);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Compares the full window height with the height of the layout. A gap larger than
                // the threshold is taken to mean the soft keyboard is taking up space.
                int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();

                if (heightDiff > tourThresholdPx) { // a large difference probably means the keyboard is showing
                    hideTourMode();
                } else {
                    showTourMode();
                }
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both branches fall through to the superclass, which receives the event as well.
        if (item.getItemId() == R.id.menu_save) {
            submitForm();
        } else if (item.getItemId() == R.id.menu_instructions) {
            startTour();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // After cancel, onPostExecute is not called, so the loading dialog has to be dismissed
        // and _busy cleared here.
        if (syncTask != null) {
            // Only a running task is cancelled. A finished task has already cleared _busy and
            // dismissed the dialog itself.
            if (syncTask.getStatus() == AsyncTask.Status.RUNNING) {
                syncTask.cancel(true);
                dismissLoadingDialog();
                _busy = false;
            }
        }

        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
