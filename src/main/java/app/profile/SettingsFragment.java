/*
 * Settings screen that hosts a framework PreferenceManager inside a ListFragment, reaching its
 * hidden constructor and methods through reflection. onCreateView creates the manager, inflates
 * the preference XML named by xmlResId, localizes the titles and entries, installs the screen, and
 * tells the host activity through ScreenListener. Binding the screen to the list is deferred
 * through a Handler message, so repeated requests collapse into one bind on the next loop pass.
 * Stop, destroy and activity results are forwarded to the manager, and xmlResId is kept across
 * recreation through the saved state.
 */
package app.profile;

import androidx.fragment.app.ListFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;


import dialogs.HasErrorCode;
import dialogs.HasMessage;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.settings.ListPreferenceWithValueForSummary;
import app.i18n.LocalizationManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * The host activity must implement ScreenListener, because onCreateView casts it unconditionally.
 */
public class SettingsFragment extends ListFragment implements HasErrorCode, HasMessage {
    private View rootView;
    /**
     * Created reflectively in onCreateView. It stays null if reflection fails, and every later
     * reflective call then only prints its exception.
     */
    private PreferenceManager preferenceManager;
    /**
     * Preference XML resource to load. It defaults to the main preference file and is restored
     * from saved state under the key "xml".
     */
    public int xmlResId;

    /**
     * Message 0 means "bind the preference screen to the list". Posting it, rather than binding
     * directly, lets the list view exist before the bind.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                bindListView();

            }
        }
    };

    public SettingsFragment() {
        xmlResId = R.xml.preference;
    }

    private String getMyString(String string_key) {
        return LocalizationManager.getInstance().getStringOrFallback(string_key);
    }


    /**
     * Does nothing while the screen or the view is missing, so a bind that was scheduled before
     * setup or after onDestroy is harmless.
     */
    private void bindListView() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null && rootView != null) {
            preferenceScreen.bind((ListView) rootView.findViewById(android.R.id.list));
        }
    }

    /**
     * Uses the hidden constructor that takes an Activity and an int, here 100. Returns null if the
     * constructor cannot be reached.
     */
    private PreferenceManager createPreferenceManager() {
        try {
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);

            return constructor.newInstance(getActivity(), 100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Skips posting when a bind is already queued, so the two calls in onCreateView plus the one
     * from applyPreferenceScreen result in a single bind.
     */
    private void scheduleBind() {
        if (handler.hasMessages(0)) {
            return;
        }

        Message m = handler.obtainMessage(0);
        m.sendToTarget();
    }

    private void setMenuTitles(Menu menu) {
        menu.findItem(R.id.menu_instructions).setTitle(getMyString("R.string.button_instructions"));
    }

    /**
     * Overrides the titles, summaries and entry labels with localized strings by preference key.
     * Each lookup is null-checked, so a key missing from the loaded XML is skipped. A list
     * preference pairs its entries with its entry values by index, so each label array must follow
     * the order of the values.
     */
    private void setPreferenceTexts(PreferenceScreen ps) {
        // Preferences
        ListPreferenceWithValueForSummary surveyDisplay = (ListPreferenceWithValueForSummary) ps.findPreference("pref_survey_display");

        if ( surveyDisplay != null) {
            surveyDisplay.setTitle(getMyString("R.string.settings_survey_mode"));
            surveyDisplay.setDialogTitle(getMyString("R.string.settings_survey_mode"));

            // Entries
            String[] displayEntries = new String[]{
                    getMyString("R.string.survey_display_question_by_question"),
                    getMyString("R.string.survey_display_section_by_section"),
                    getMyString("R.string.survey_display_full_survey")
            };


            surveyDisplay.setEntries(displayEntries);
        }

        // Preferences
        CheckBoxPreference surveyNav = (CheckBoxPreference) ps.findPreference("pref_swipes");
        if (surveyNav != null) {
            surveyNav.setTitle(getMyString("R.string.settings_survey_nav"));
            surveyNav.setSummary(getMyString("R.string.settings_title_survey_nav"));
        }

        // Preferences
        ListPreferenceWithValueForSummary inboxView = (ListPreferenceWithValueForSummary) ps.findPreference("pref_inbox_view");

        if ( inboxView != null) {
            inboxView.setTitle(getMyString("R.string.settings_inbox_items_type"));
            inboxView.setDialogTitle(getMyString("R.string.settings_inbox_items_type"));

            // Entries
            String[] displayEntries = new String[]{
                    getMyString("R.string.inbox_view_detailed"),
                    getMyString("R.string.inbox_view_normal"),
                    getMyString("R.string.inbox_view_basic")
            };


            inboxView.setEntries(displayEntries);
        }

        // INBOX NOTIFICATIONS
        CheckBoxPreference inboxNotificationSetting = (CheckBoxPreference) ps.findPreference("pref_inbox_notifications");
        if (inboxNotificationSetting != null) {
            inboxNotificationSetting.setTitle(getMyString("R.string.title_settings_inbox_notification"));
            inboxNotificationSetting.setSummary(getMyString("R.string.title_sub_settings_inbox_notification"));
        }


        ListPreferenceWithValueForSummary autoSyncPref = (ListPreferenceWithValueForSummary) ps.findPreference("pref_auto_sync");

        if ( autoSyncPref != null) {
            autoSyncPref.setTitle(getMyString("R.string.settings_auto_sync"));
            autoSyncPref.setDialogTitle(getMyString("R.string.settings_auto_sync"));

            // Entries
            String[] autoSyncEntries = new String[]{
                    getMyString("R.string.string_on"),
                    getMyString("R.string.string_off"),
                    getMyString("R.string.string_wi_fi_only"),
            };


            autoSyncPref.setEntries(autoSyncEntries);
        }

        // Geofencing preferences
        ListPreferenceWithValueForSummary geofencing = (ListPreferenceWithValueForSummary) ps.findPreference("pref_oo_geofencing");

        if ( geofencing != null) {
            geofencing.setTitle(getMyString("R.string.settings_geofence"));
            geofencing.setDialogTitle(getMyString("R.string.settings_geofence"));

            // Entries
            String[] geofencingEntries = new String[]{
                    getMyString("R.string.string_on"),
                    getMyString("R.string.string_off"),
            };

            geofencing.setEntries(geofencingEntries);
        }

    }

    @Override
    public String getMessage() {
        return LocalizationManager.getInstance().getStringOrFallback("R.string.title_settings");
    }

    @Override
    public int getErrorCode() {
        // Fixed code reported through the HasErrorCode interface.
        return 30;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Forwards the result to the manager's hidden dispatch method, so preferences that
            // started an activity receive its result.
            Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(preferenceManager, requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.settings_fragment, menu);

        setMenuTitles(menu);
        // Titles are set first because setMenuTitles looks up the instructions item before it is
        // removed.
        menu.removeItem(R.id.menu_instructions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scheduleBind();

        MobiAuditBaseApplication.getInstance().applyCurrentLocale();

        if (savedInstanceState != null) {
            // Restores the preference XML chosen before the fragment was recreated, replacing the
            // constructor default.
            xmlResId = savedInstanceState.getInt("xml");
        }

        preferenceManager = createPreferenceManager();

        // The list layout is inflated without a parent, so it carries no container layout
        // parameters.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.preference_list_content, null);

        View listView = rootView.findViewById(android.R.id.list);
        listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The manager must exist before loadPreferences and getPreferenceScreen are called,
        // because both invoke methods on it.
        loadPreferences(xmlResId);
        scheduleBind();

        ((ScreenListener) getActivity()).onScreenReady(getPreferenceScreen(), xmlResId);

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping the view makes any bind message still queued a no-op.
        rootView = null;

        try {
            // Lets the manager run its destroy callbacks on the preferences before it is
            // discarded.
            Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityDestroy");
            m.setAccessible(true);
            m.invoke(preferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_instructions) {
            ((MobiAudit)getActivity()).showSettingsInstructions();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves which XML was shown so that onCreateView can reload the same screen.
        outState.putInt("xml", xmlResId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Lets the manager run its stop callbacks on the preferences.
            Method m = PreferenceManager.class.getDeclaredMethod("dispatchActivityStop");
            m.setAccessible(true);
            m.invoke(preferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the XML into the current screen, passed as the root, so a screen that already
     * exists is extended rather than replaced. It then localizes the result and installs it. Any
     * reflection failure is printed, and the screen is left as it was.
     */
    public void loadPreferences(int xmlResid) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
            m.setAccessible(true);

            PreferenceScreen ps = (PreferenceScreen) m.invoke(preferenceManager, getActivity(), xmlResid, getPreferenceScreen());
            setPreferenceTexts(ps);
            applyPreferenceScreen(ps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the manager's current screen reflectively. Returns null before anything is installed
     * or if the call fails.
     */
    public PreferenceScreen getPreferenceScreen() {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod("getPreferenceScreen");
            m.setAccessible(true);

            return (PreferenceScreen) m.invoke(preferenceManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The hidden setter returns true when the screen changed. Only then is a bind to the list
     * scheduled.
     */
    public void applyPreferenceScreen(PreferenceScreen ps) {
        try {
            // Set preferences.
            Method m = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
            m.setAccessible(true);

            boolean preferencesSet = (Boolean) m.invoke(preferenceManager, ps);
            if (preferencesSet && ps != null) {
                scheduleBind();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host activity, which is told the installed screen and the XML it came
     * from each time the view is created.
     */
    public static interface ScreenListener {
        void onScreenReady(PreferenceScreen root, int xmlResId);
    }
}
