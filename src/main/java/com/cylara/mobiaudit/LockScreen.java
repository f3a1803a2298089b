/*
 * Lock screen activity that keeps the app behind the first active profile's password and returns a
 * result code to its caller. onCreate loads the profile and wires the unlock and change-user
 * controls. An unlocked profile is checked locally against its stored password, while a locked one
 * is checked again by fetching its inbox from the server. Changing user goes through one or two
 * ConfirmDialogs whose shared static title tells onClick which step runs next, then a connection
 * check before the profile is deleted. A loading dialog tagged DIALOG_LOADING is shown around each
 * background task.
 */
package com.cylara.mobiaudit;

import com.google.gson.GsonBuilder;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.ShopperPreferences;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

import java.util.ArrayList;
import java.util.HashMap;

import dialogs.ConfirmDialog;
import dialogs.ProgressDialogFragment;
import dialogs.MessageDialog;
import app.storage.HttpClient;
import app.sync.ErrorItem;
import app.sync.ServerApi;
import app.sync.SyncManager;
import belrivio.BelriVio;

@SuppressLint("NewApi")
public class LockScreen extends BaseActivity 	implements DialogInterface.OnClickListener {

    private EditText passwordField;
    /**
     * Counts wrong local entries for this activity instance only. It is not stored, so a new
     * instance starts again from zero.
     */
    private int failedAttempts;
    /**
     * The first active profile, set in onCreate. It stays null only when no active profile exists,
     * and then the activity finishes at once.
     */
    private Profile profile;

	/**
	 * Handles the positive button of whichever ConfirmDialog was set up last, by reading the
	 * static default title that dialog set. The in-survey warning leads on to the ordinary
	 * change-user confirmation. Both change-user confirmations run the connection check.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if ("DIALOG CONFIRM IN SURVEY".equals( ConfirmDialog.getDefaultTitle())) {
            showChangeUserDialog();

        } else if ("CONFIRM CHANGE USER".equals( ConfirmDialog.getDefaultTitle())) {
            checkConnectionAndChangeUser();

        }else if("CONFIRM_AUTH_ERROR_CHANGE_USER".equals( ConfirmDialog.getDefaultTitle())){
            checkConnectionAndChangeUser();
        }

	}

    /**
     * Clears the saved language, deletes the current profile and resets tracking counters, then
     * finishes with result 14. Needs profile to be non-null.
     */
    private void discardProfile() {
        ShopperPreferences.getInstance().setLanguage(null);
        ProfileStore.getInstance().deleteProfile(profile.getId());
        GeoTrackingService.resetCounters();
        setResult(14);
        finish();
    }

    /**
     * Shows the loading dialog and fetches a fixed manifest file on a pool thread. The profile is
     * discarded only if the reply looks like a manifest; otherwise an error dialog shows
     * HttpClient's last error.
     */
    private void checkConnectionAndChangeUser() {

        showLoadingDialog(localize("R.string.message_loading"));

        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... params) {
                HttpClient client = new HttpClient();
                String url = "https://ops.example/mobiaudit/SkipsAndTriggers2Execute_manifest.js";
                client.setUrl(url);
                return client.send();
            };
            protected void onPostExecute(String result) {
                dismissLoadingDialog();
                // the server is reachable only if a manifest came back
                boolean manifest = (null == result) ? false : result.matches("\\{[\\n\\r\\s]*?\\\"manifest\\\":[\\S\\s\\r\\n]*");
                // The pattern needs the whole reply to start with '{', optional whitespace and a
                // "manifest": key. For example {"manifest":[]} matches, but an HTML page does not,
                // and null is refused before matching.
                if (manifest) {
                    discardProfile();
                }else{
                    LockScreen.this.showErrorDialog(LockScreen.this.localize("R.string.message_unlock_change_user_no_internet"), HttpClient.lastError);
                }

                super.onPostExecute(result);
            };
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Offers a change of user after a failed sync login. The title is set before create and the
     * listener registered after show, so that onClick can route by that title.
     */
    private void showAuthErrorChangeUserDialog(){
        ConfirmDialog.setDefaultTitle("CONFIRM_AUTH_ERROR_CHANGE_USER");
        ConfirmDialog dialog = ConfirmDialog.create();
        dialog.setTitle(localize("R.string.title_warning"));
        dialog.setMessage(localize("ma_message_change_user_auth_error"));
        dialog.setCancelButton(localize("string_no"));
        dialog.setOkButton(localize("string_yes"));
        dialog.show(getSupportFragmentManager(), "CONFIRM_AUTH_ERROR_CHANGE_USER");
        ConfirmDialog.setDefaultPositiveListener(this);
    }

	/**
	 * Final confirmation before changing user. Its OK reaches checkConnectionAndChangeUser through
	 * onClick.
	 */
	private void showChangeUserDialog() {
		ConfirmDialog.setDefaultTitle("CONFIRM CHANGE USER");
		ConfirmDialog dialog = ConfirmDialog.create();
		dialog.setTitle(localize("R.string.title_warning"));
		dialog.setMessage(localize("R.string.message_unlock_confirm_change_user"));
		dialog.setCancelButton(localize("R.string.button_cancel"));
		dialog.setOkButton(localize("R.string.button_ok"));
		dialog.show(getSupportFragmentManager(), "CONFIRM CHANGE USER");
		ConfirmDialog.setDefaultPositiveListener(this);
	}



    /**
     * Finds the dialog by its tag instead of by a kept reference, and does nothing when none is
     * attached.
     */
    private void dismissLoadingDialog() {
        ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING");
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    /**
     * Each mismatch clears the field and counts one attempt. The tenth mismatch takes the counter
     * to 10, which is more than 9, so the profile is locked with reason FAILED_ATTEMPTS and saved,
     * and the lock message appears. After that, onUnlockClicked sends further attempts to the
     * server.
     */
    private void checkLocalPassword() {
        final String pwd = passwordField.getText().toString();
        if (pwd.equals(profile.getPassword())) {
            finishUnlocked();

        } else {
            android.widget.Toast.makeText(this, localize("R.string.message_unlock_wrong_password"),
                    android.widget.Toast.LENGTH_SHORT).show();
            passwordField.setText("");
            if (++failedAttempts > 9) {
                profile.setLocked(true);
                profile.setLockReason(Profile.LockReason.FAILED_ATTEMPTS);
                ProfileStore.getInstance().save();
                updateLockedMessage();
            }
        }
    }

    /**
     * Checks the typed password by asking for the inbox with a temporary Profile built from the
     * stored username and URL. The password is read on the UI thread before the task starts.
     */
    private void unlockWithServer() {
        showLoadingDialog(localize("R.string.message_loading"));

            final String password = passwordField.getText().toString();
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    String username = profile.getUsername();
                    String url = profile.getUrl();
                    return ServerApi.getInbox(new Profile(username, password, url));
                }

                @Override
                protected void onPostExecute(String result) {
                    dismissLoadingDialog();
                    // A null reply means the server could not be reached. A reply containing
                    // authenticationFailure is a login error and is never parsed as an inbox.
                    if (result == null) {
                        showErrorDialog(localize("R.string.sync_unable_to_connect_to_server") + " " + localize("R.string.sync_try_again"), HttpClient.lastError);

                    } else if (result.indexOf("authenticationFailure") > -1) {
                        // AccountBlocked together with ForcePasswordChange gives the force-change
                        // message. AccountBlocked alone gives the blocked message. Any other
                        // authentication failure gives the wrong-password message.
                        final String messageKey = (result.indexOf("AccountBlocked") > -1) ? (result.contains("ForcePasswordChange") ? "ma_message_force_password_change_add_profile" : "ma_message_account_blocked") : "R.string.sync_wrong_password";
                        showErrorMessage(localize(messageKey));

                    } else {

                        try {
                            Inbox model = new GsonBuilder().create().fromJson(result, Inbox.class);

                            String lang = model.getInboxDetails().language;
                            ShopperPreferences.getInstance().setLanguage(lang);

                            // A parsed inbox without a language counts as a failed connection.
                            // With a language, the stored profile is replaced by a validated copy
                            // that carries the new password and keeps the old id and geo-tracking
                            // database password.
                            if (lang != null) {

                                ProfileStore db = ProfileStore.getInstance();
                                GeoTrackingService.resetCounters();
                                Profile validated = new Profile(profile.getUsername(), password, profile.getUrl(), true);
                                validated.setId(profile.getId());
                                validated.setGeoTrackingDBPassword(profile.getGeoTrackingDBPassword());
                                db.updateProfile(profile.getId(), validated);
                                SyncManager.getInstance().errors.clear();
                                // Surveys already held for this profile id are pointed at the new
                                // Profile object, so they no longer refer to the replaced one.
                                Inbox inbox = InboxManager.getInstance().getInbox(validated.getId());
                                if (inbox != null) {
                                    ArrayList<Survey> inboxSurveys = inbox.getSurveys();
                                    if (inboxSurveys != null) {
                                        for (Survey survey : inboxSurveys) {
                                            survey.setProfile(validated);
                                        }
                                    }
                                }
                                GeoTrackingService.resetState();
                                finishUnlocked();

                            } else {
                                showErrorDialog(localize("R.string.sync_unable_to_connect_to_server") + " " + localize("R.string.sync_try_again"), HttpClient.lastError);
                            }
                        } catch (Exception e) {
                            // Any failure while parsing or updating, such as malformed JSON, ends
                            // in the sync-failed dialog with the exception attached.
                            showErrorDialog(localize("R.string.sync_sync_faild") + " " + localize("R.string.sync_try_again"), e);
                        }

                    }

                    super.onPostExecute(result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Shows the error container with the failed-attempts text or, for any other lock reason, the
     * authentication text. Hides the container when the profile is unlocked.
     */
    private void updateLockedMessage() {
        TextView message = (TextView) findViewById(R.id.error_message);
        View messageContainer = findViewById(R.id.error_message_container);
        if (profile.isLocked()) {
            messageContainer.setVisibility(View.VISIBLE);
            message.setText(localize(profile.getLockReason() == Profile.LockReason.FAILED_ATTEMPTS ? "R.string.profile_locked_failed_attempts" : "R.string.profile_locked_auth"));
        } else {
            messageContainer.setVisibility(View.GONE);
        }
    }

    private void setLabels() {
        ((EditText) findViewById(R.id.username)).setHint(localize("R.string.hint_username"));
        ((EditText) findViewById(R.id.password)).setHint(localize("R.string.hint_password"));
        ((Button) findViewById(R.id.buttonChangeUser)).setText(localize("R.string.label_unlock_change_user"));
        ((Button) findViewById(R.id.buttonUnlock)).setText(localize("R.string.label_unlock_unlock"));
    }



    private void showErrorMessage(String message) {
        showErrorDialog(message, null);
    }

    private void showErrorDialog(String message, Exception error) {
        MessageDialog dialog = MessageDialog.create();
        dialog.setTitle(localize("R.string.title_error"));
        dialog.setMessage(message);
        dialog.setError(error);
        dialog.setOkButton(localize("R.string.button_ok"));
        dialog.show(getSupportFragmentManager(), "message_error");
    }

    /**
     * Not cancelable, so the user cannot close it while a task runs. It uses the tag that
     * dismissLoadingDialog looks for.
     */
    private void showLoadingDialog(String message) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "DIALOG_LOADING");
    }

    /**
     * Result 12 signals a successful unlock. If geo-tracking was stopped for the profile, the flag
     * is cleared and saved first. profile can be null here when onCreate found no active profile.
     */
    private void finishUnlocked() {

        if(profile != null && profile.isGeoTrackingIsStoped()){
            profile.setGeoTrackingIsStoped(false);
            ProfileStore.getInstance().save();
        }

        setResult(12);
        finish();
    }





    protected void onChangeUserClicked() {
        // When the caller marks the screen as opened during a survey, an extra warning comes
        // first. Its OK then opens the normal change-user confirmation through onClick.
        if (getIntent().getBooleanExtra("EXTRA_KEY_IN_SURVEY", false)) {
            ConfirmDialog.setDefaultTitle("DIALOG CONFIRM IN SURVEY");
            ConfirmDialog dialog = ConfirmDialog.create();
            dialog.setTitle(localize("R.string.title_warning"));
            dialog.setMessage(localize("R.string.message_unlcok_userchange_insurvey"));
            dialog.setCancelButton(localize("R.string.button_cancel"));
            dialog.setOkButton(localize("R.string.button_ok"));
            dialog.show(getSupportFragmentManager(), "DIALOG CONFIRM IN SURVEY");
            ConfirmDialog.setDefaultPositiveListener(this);
        } else {
            showChangeUserDialog();
        }
    }

    protected void onUnlockClicked() {
        // A locked profile no longer accepts its local password, so only the server can unlock it.
        if (profile.isLocked()) {
            // Get new password
            unlockWithServer();

        } else {
            checkLocalPassword();
        }
    }


    public void showAboutDialog() {
        BelriVio.aboutGuide().show(getSupportFragmentManager(), "dialog");
    }


@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BaseActivity's setContentView installs the toolbar that getToolbar returns below. The
        // lines below need the layout to contain my_toolbar.
        setContentView(R.layout.lockscreen_layout);

        getToolbar().setTitle(getString(R.string.app_name));
        getToolbar().setLogo(R.drawable.toolbar_icon);

        setLabels();


        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setTypeface(Typeface.DEFAULT);


        findViewById(R.id.buttonUnlock).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptUnlock();
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either an Enter key-down or the IME Done action starts an unlock. Returning
                // false lets the default handling run as well.
                if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptUnlock();
                }

                return false;
            }
        });
        ArrayList<Profile> activeProfiles = ProfileStore.getInstance().getActiveProfiles();
        // With no active profile there is nothing to unlock, so the screen finishes at once with
        // the unlocked result.
        if (activeProfiles == null || activeProfiles.size() < 1) {
            finishUnlocked();
        } else {
            profile = activeProfiles.get(0);
            ((EditText) findViewById(R.id.username)).setText(profile.getUsername());
            updateLockedMessage();

            Button button = (Button) findViewById(R.id.buttonChangeUser);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChangeUserClicked();
                }
            });

            // During a survey, the change-user button is disabled and a warning is shown in its
            // place.
            if ( getIntent().getBooleanExtra("EXTRA_KEY_IN_SURVEY", false) ) {
                button.setEnabled(false);
                TextView message = (TextView) findViewById(R.id.inSurveyWarning);
                message.setText(localize("message_lockscreen_insurvey"));
                message.setVisibility(View.VISIBLE);
            }
        }



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lockscreen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_about:
            showAboutDialog();
            break;

		// Result 15 tells the caller to stop tracking. Counters are reset and a log entry is
		// written before finishing.
		case R.id.menu_stop_tracking:
			GeoTrackingService.resetCounters();
			setResult(15);
			AuditLog.discardLog("GEO TR", "Exit/Stop Tracking selected - Lock Screen");
			finish();
			break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Clears SyncManager's lock-screen reference while this activity is not in front.
        SyncManager.getInstance().setLockScreen(null);
        super.onPause();
    }


    @Override
    protected void onResume() {
        // The positive listener is static on ConfirmDialog, so it is set again each time this
        // activity returns to the front. Any loading dialog still attached is removed.
        ConfirmDialog.setDefaultPositiveListener(this);
        dismissLoadingDialog();
        super.onResume();
    }


    protected void attemptUnlock() {
        onUnlockClicked();
    }

    /**
     * Takes sync errors grouped by key. The labelled loop stops at the first error whose message
     * is one of the three authentication-failure codes. If one is found, a change of user is
     * offered; otherwise every error is listed in an ErrorDialogFragment.
     */
    public void showSyncErrors(HashMap<String, ArrayList<ErrorItem>> errors) {
        dismissLoadingDialog();
        boolean isAuthError = false;
        main:
        for(ArrayList<ErrorItem>list: errors.values()){
            for(ErrorItem item : list){
                Throwable th = item.getError();
                if(th != null && ("ERROR_AUTHENTIVATION_FAILURE".equals(th.getMessage())
                        || "ERROR_AUTHENTIVATION_FAILURE_BLOCKED".equals(th.getMessage())
                    || "ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD".equals(th.getMessage()))){
                    isAuthError  = true;
                    break  main;
            }
        }
        }
        if(isAuthError){
            showAuthErrorChangeUserDialog();
        } else {
            ErrorDialogFragment dlg = ErrorDialogFragment.newInstance(errors,localize("R.string.sync_errors"));
            dlg.show(getSupportFragmentManager(), "ErrorsDialog");
        }
    }

    /**
     * After a sync has finished, the profile is discarded and the screen closes with result 14.
     */
    public void finishAfterSync() {
        dismissLoadingDialog();
        discardProfile();
    }
}
