/*
 * Keeps downloaded string sets per language code, along with the list of codes available.
 * checkForUpdates starts a background fetch unless one is already running or the last success was
 * less than 48 hours ago. The fetch asks the portal for changes since the last update, writes each
 * returned language as an XML properties file and records its code in shared preferences. On
 * success the main thread stores the new timestamp and asks LocalizationManager to pick the best
 * language again, which may now be a remote one. LocalizationManager reads the stored files back
 * through loadLocalization.
 */
package app.i18n;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.storage.DateUtils;
import app.storage.HttpClient;
import app.storage.UrlEncoder;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.model.FileStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLocalizationStore {

    private static RemoteLocalizationStore instance;

    /**
     * Epoch milliseconds of the last successful fetch. It stays null until loadLastUpdated or a
     * successful fetch sets it, and while it is null the next check always fetches.
     */
    private Long lastUpdated;
    /**
     * Guards against overlapping fetches. It is set when a check starts and cleared after the task
     * finishes or when the check is throttled.
     */
    private boolean updating;

    /**
     * Read lazily from preferences by getSupportedLanguages, and extended by saveLocalization.
     */
    private HashSet<String> supportedLanguages;

    private RemoteLocalizationStore() {

    }

    public static RemoteLocalizationStore getInstance() {
        if (instance == null) {
            instance = new RemoteLocalizationStore();
        }

        return instance;
    }

    /**
     * The codes are stored as one comma-separated string, so "fr,de_de" gives the set {fr, de_de}.
     * A missing preference gives an empty set.
     */
    private void loadSupportedLanguages() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext());
        String langsCSV = prefs.getString("PREF_KEY_SUPPORTED_REMOTE_LOCALIZATIONS", null);
        if (langsCSV == null) {
            supportedLanguages = new HashSet<>();
            return;
        }
        String[] langs = langsCSV.split(",");
        supportedLanguages = new HashSet<>(Arrays.asList(langs));
    }

    /**
     * Normalizes the code the same way resolveKey does, so "de-DE" is saved as "de_de". It then
     * copies every JSON member into a Properties set and writes that set as XML. If the code was
     * already in the set, an existing file was replaced, so the manager is told to reload in case
     * that language is showing. A new code only updates the saved list.
     */
    private void saveLocalization(String key, JSONObject json) throws IOException, JSONException {
        key = key.trim().toLowerCase(Locale.US).replace("-", "_");

        Properties props = new Properties();

        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String k = iterator.next();
            props.setProperty(k, json.getString(k));
        }
        FileOutputStream out = FileStore.openLocalizationWriter(key);
        props.storeToXML(out, null);
        out.flush();
        out.close();
        boolean added = supportedLanguages.add(key);
        saveSupportedLanguages();

        if (!added) {
            LocalizationManager.getInstance().onLocalizationUpdated(key);
        }
    }

    private void saveLastUpdated() {
        // Nothing is written until a fetch has succeeded. commit writes synchronously.
        if (lastUpdated == null) return;
        PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext())
                .edit()
                .putLong("PREF_KEY_REMOTE_LOCALIZATIONS_LAST_UPDATED", lastUpdated)
                .commit();
    }

    /**
     * Joins the codes with commas and drops the trailing comma. The order of the codes follows the
     * HashSet's iteration order.
     */
    private void saveSupportedLanguages() {
        if (supportedLanguages == null) return;
        StringBuilder sb = new StringBuilder();
        for (Object item : supportedLanguages.toArray()) {
            sb.append(item).append(",");
        }

        PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext())
                .edit()
                .putString("PREF_KEY_SUPPORTED_REMOTE_LOCALIZATIONS",
                        sb.substring(0, sb.length() - 1)).commit();
    }

    public HashSet<String> getSupportedLanguages() {
        if (supportedLanguages == null) {
            loadSupportedLanguages();
        }
        return supportedLanguages;
    }

    public void loadLastUpdated() {
        Long last = PreferenceManager.getDefaultSharedPreferences(MobiAuditBaseApplication.getAppContext())
                .getLong("PREF_KEY_REMOTE_LOCALIZATIONS_LAST_UPDATED", 0L);

        // Zero is the preference default, so a stored 0 is treated as never updated.
        if (last != 0L) {
            lastUpdated = last;
        } else {
            lastUpdated = null;
        }
    }

    /**
     * Parse and close errors are only logged, and the set is returned anyway, possibly empty,
     * rather than null.
     */
    public Properties loadLocalization(String key) {
        FileInputStream inStream = FileStore.openLocalizationStream(key);
        Properties properties = new Properties();
        try {
            properties.loadFromXML(inStream);
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            inStream.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        return properties;
    }

    /**
     * 172800000 ms is 48 hours, so with a success 30 hours ago the method returns at once, while
     * after 50 hours it fetches. The task runs on the thread pool executor so that it does not
     * queue behind other AsyncTasks.
     */
    @SuppressLint("NewApi")
    public void checkForUpdates() {
        if (updating) return;

        updating = true;

        if (lastUpdated != null) {
            Date now = new Date();
            if (now.getTime() - lastUpdated < 172800000L) {
                updating = false;
                return;
            }
        }

        new LocalizationFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LocalizationFetchTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            HttpClient client = new HttpClient();
            String url;
            if (lastUpdated != null) {
                url = "https://www.audit-portal.example/mobile/getGlobalization.asp" + "?version=" + UrlEncoder.encode(DateUtils.formatUsDateTime(new Date(lastUpdated)));
            } else {

                url = "https://www.audit-portal.example/mobile/getGlobalization.asp" + "?version=" + UrlEncoder.encode("2019-02-12 11:41:00");
            }
            client.setUrl(url);
            String json = client.send();
            if (json == null) {
                return false;
            }

            JSONObject globalization;
            try {
                JSONObject obj = new JSONObject(json);
                globalization = obj.getJSONObject("globalization");
            } catch (JSONException ex) {
                ex.printStackTrace();
                return false;
            }
            // Each member of globalization maps a language code to an object of key and string
            // pairs.
            Iterator<String> iterator = globalization.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    JSONObject strings = globalization.getJSONObject(key);
                    saveLocalization(key, strings);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }


            return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // Runs on the main thread. Only a success updates the timestamp, so a failure is
            // retried on the next check, and updating is cleared either way.
            if (res) {
                lastUpdated = new Date().getTime();
                saveLastUpdated();
                LocalizationManager.getInstance().selectBestLocalization();
            }

            updating = false;
            super.onPostExecute(res);
        }
    }

}
