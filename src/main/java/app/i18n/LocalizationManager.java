/*
 * Chooses and serves the app's interface strings as Properties sets. selectBestLocalization
 * resolves a language against the bundled and remote language sets, loads that set into
 * localStrings and records it as currentKey, while loadEnglishFallback fills the English set that
 * is searched when a key is missing. Lookups try the main set, then the English set, then
 * rewritten forms of the key. getLocalizedString keeps a separate activeStrings set for one
 * explicitly requested language and caches it by tag. When the remote store rewrites the current
 * remote language, the main set is reloaded and listeners on the change signal are posted.
 */
package app.i18n;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.model.ShopperPreferences;

import signals.MutableSignal;
import signals.Signal;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;

public class LocalizationManager {

    /**
     * Created on the first getInstance call and shared from then on.
     */
    private static LocalizationManager instance;

    /**
     * Strings for currentKey, replaced on each main load or reload, and null until a load returns
     * a set.
     */
    private Properties localStrings;
    /**
     * English set filled by loadEnglishFallback and searched after localStrings.
     */
    private Properties fallbackStrings;
    private LocaleKey currentKey;

    /**
     * Set for the language last passed to getLocalizedString. currentLanguage holds that
     * lowercased tag, so repeated calls with the same tag skip selecting the set again.
     */
    private Properties activeStrings;
    private String currentLanguage;

    /**
     * Posted with null whenever the main set changes after the first load.
     */
    private MutableSignal<Void> changeNotifier = new MutableSignal<Void>();


    private LocalizationManager() {
    }

    /**
     * Normalizes the tag to lowercase with underscores, so "pt-BR" becomes "pt_br", and prefers
     * remote over bundled when both sets have it. If neither set has the tag and it is longer than
     * two characters, the lookup is retried with the first two characters, so "pt_br" falls back
     * to "pt". The result is null for a null tag or when neither form matches.
     */
    private LocaleKey resolveKey(HashSet local, HashSet remote, String langTag) {

        if (langTag == null) {
            return null;
        }
        langTag = langTag.trim().toLowerCase(Locale.US).replace("-", "_");
        boolean onRemote = remote.contains(langTag);
        boolean onLocal = local.contains(langTag);

        if (onRemote) {
            return new LocaleKey(LocaleKey.Source.REMOTE, langTag);
        }

        if (onLocal) {
            return new LocaleKey(LocaleKey.Source.LOCAL, langTag);
        }
        if (langTag.length() > 2) {
            langTag = langTag.substring(0, 2);
            onRemote = remote.contains(langTag);
            onLocal = local.contains(langTag);

            if (onRemote) {
                return new LocaleKey(LocaleKey.Source.REMOTE, langTag);
            }

            if (onLocal) {
                return new LocaleKey(LocaleKey.Source.LOCAL, langTag);
            }

        }
        return null;
    }

    /**
     * A key that is missing from both localStrings and fallbackStrings yields null.
     */
    private String lookupRaw(String key) {
        if (localStrings == null && fallbackStrings == null) {
            return null;
        }
        if (localStrings != null) {
            String value = localStrings.getProperty(key, null);
            if (value != null) {
                return value;
            }

        }
        return fallbackStrings.getProperty(key, null);
    }


    public static LocalizationManager getInstance() {
        if (instance == null) {
            instance = new LocalizationManager();
        }
        return instance;
    }

    /**
     * A tag that resolves to nothing uses the English set, and the language of the main set reuses
     * localStrings instead of reading it again. Any other language is loaded fresh from its
     * source.
     */
    private void selectStrings(String langTag) {
        LocaleKey key = resolveKey(MobiAuditApplication.SUPPORTED_LANGUAGES, RemoteLocalizationStore.getInstance().getSupportedLanguages(), langTag);
        if (key == null) {
            activeStrings = fallbackStrings;
        } else if (key.equals(currentKey)) {
            activeStrings = localStrings;
        } else {
            activeStrings = loadStrings(key);
        }
    }

    private Properties loadRemote(String code) {
        return RemoteLocalizationStore.getInstance().loadLocalization(code);
    }

    /**
     * Reads strings/strings_<code>.xml from the app assets as XML properties. On an I/O failure it
     * returns null, so the caller gets no set at all rather than an empty one.
     */
    private Properties loadBundled(String langCode) {
        Properties properties = new Properties();
        AssetManager manager = MobiAuditBaseApplication.getAppContext().getAssets();
        InputStream inStream;
        try {
            inStream = manager.open("strings/strings_" + langCode + ".xml");
            properties.loadFromXML(inStream);
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            properties = null;
        }

        return properties;
    }

    private Properties loadStrings(LocaleKey key) {
        if (key.getSource() == LocaleKey.Source.LOCAL) {
            return loadBundled(key.getCode());
        } else {
            return this.loadRemote(key.getCode());
        }
    }

    /**
     * Does nothing when the key is already current. Otherwise it records the tag on the
     * application, loads the set and makes it current. Listeners are notified only when the
     * language switches, not on the very first load, when currentKey was still null.
     */
    private void loadMainLocalization(LocaleKey key) {
        if (key.equals(currentKey)) {
            return;
        }
        MobiAuditBaseApplication.getInstance().setLocaleTag(key.getCode());
        boolean first = currentKey == null;
        localStrings = loadStrings(key);
        currentKey = key;
        if (!first) {
            notifyChanged();
        }
    }

    private void notifyChanged() {
        changeNotifier.post(null);
    }

    /**
     * Rereads the current key's set from its source after newer remote strings were saved, and
     * always notifies listeners.
     */
    private void reloadMain() {
        localStrings = loadStrings(currentKey);
        notifyChanged();
    }

    /**
     * The comparison builds a remote key, so an update for a code that is current but bundled does
     * not trigger a reload.
     */
    public void onLocalizationUpdated(String code) {
        LocaleKey key = new LocaleKey(LocaleKey.Source.REMOTE, code);
        if (key.equals(currentKey)) {
            reloadMain();
        }
    }

    /**
     * Resolution order for the key "R.string.title": the key as given, then "title", then
     * "ma_title". If all three miss, "ma_title" itself is returned. A null key gives an empty
     * string, and a key already starting with ma_ is returned unchanged after one miss.
     */
    public String getStringOrFallback(String key) {
        String val = null;
        if (key == null) {
            return "";
        }
        val = lookupRaw(key);
        if (val != null) {
            return val;
        }
        if (key.startsWith("R.string.")) {
            key = key.substring(9);
            val = lookupRaw(key);
            if (val != null) {
                return val;
            }
        }
        if (!key.startsWith("ma_")) {
            key = "ma_" + key;
            val = lookupRaw(key);
            if (val != null) {
                return val;
            }
        }
        return key;
    }

    public String getLocalizedString(String key, String localeTag) {
        // The tag is trimmed and lowercased before comparing it with currentLanguage, so "EN " and
        // "en" share one cached set. A miss in that set goes through getStringOrFallback, which
        // searches the main and English sets rather than the requested language.
        localeTag = localeTag.trim().toLowerCase(Locale.US);
        if (currentLanguage == null || !currentLanguage.equals(localeTag)) {
            selectStrings(localeTag);
            currentLanguage = localeTag;
        }
        String res = activeStrings.getProperty(key, null);
        return res == null ? getStringOrFallback(key) : res;
    }

    public LocaleKey getCurrentKey() {
        return currentKey;
    }

    public LocaleKey getCurrentLocale() {
        return getCurrentKey();
    }

    /** The text of the key, or null if no set has it. */
    public String getString(String key) {
        return lookupRaw(key);
    }

    public String getStringInLang(String key, String localeTag) {
        return getLocalizedString(key, localeTag);
    }

    public String translate(String key) {
        return getStringOrFallback(key);
    }

    /**
     * Listeners get a read-only view of the change signal.
     */
    public Signal<Void> getChangeNotifier() {
        return changeNotifier.asSignal();
    }

    public void loadEnglishFallback() {
        fallbackStrings = loadBundled("en");
    }

    /**
     * Tries, in order, the shopper's language preference, the office language joined with its
     * country code by an underscore, the system locale's language, and finally English. The first
     * tag that resolves is loaded. If none resolves, the current set is left as it is.
     */
    public void selectBestLocalization() {
        HashSet local = MobiAuditApplication.SUPPORTED_LANGUAGES;
        HashSet remote = RemoteLocalizationStore.getInstance().getSupportedLanguages();
        LocaleKey selected = resolveKey(local, remote, ShopperPreferences.getInstance().getLanguage());
        if (selected != null) {
            loadMainLocalization(selected);
        } else {
            Office office = ShopperPreferences.getInstance().getOffice();
            if (office != null) {
                String tag = office.getLangCode() + "_" + office.getCountryCode();
                selected = resolveKey(local, remote, tag);
                if (selected != null) {
                    loadMainLocalization(selected);
                    return;
                }
            }
            selected = resolveKey(local, remote, Resources.getSystem().getConfiguration().locale.getLanguage());
            if (selected != null) {
                loadMainLocalization(selected);
            } else {
                selected = resolveKey(local, remote, "en");
                if (selected != null) {
                    loadMainLocalization(selected);
                }
            }
        }
    }
}
