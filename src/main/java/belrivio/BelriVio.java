package belrivio;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.belrivio.UserGuideDialogFragment;

import app.i18n.LocalizationManager;

import java.util.Locale;

/** Opens the right user guide. */
public class BelriVio {

    /** Returns the user guide dialog fragment. */
    public static UserGuideDialogFragment userGuide() {
        // The title comes from the localization manager, keyed by the resource name as a string.
        return openGuide("userguide", lookupString("R.string.title_user_guide"));
    }

    /** Returns the profile user guide dialog fragment. */
    public static UserGuideDialogFragment profileGuide() {
        return openGuide("profile", lookupString("R.string.title_profile_instructions"));
    }

    /** Returns the survey settings user guide dialog fragment. */
    public static UserGuideDialogFragment surveySettingsGuide() {
        return openGuide("surveysettings", lookupString("R.string.title_settings_help"));
    }

    /** Returns the about user guide dialog fragment. */
    public static UserGuideDialogFragment aboutGuide() {
        // Unlike the other guides, this title is read directly from Android resources.
        return openGuide("about", MobiAuditBaseApplication.getAppContext().getString(R.string.app_name));
    }

    /** Returns the language of the user guides, falling back to English. */
    private static String resolveLanguage() {
        String language = lookupString("R.string.language");
        // A missing language entry falls back to English.
        if (language == null) {
            return "en";
        }

        // normalize the language, e.g. en-US -> en_us
        String result = language.trim().toLowerCase(Locale.US).replace('-', '_');

        // Make sure this user guide exists.
        if (MobiAuditApplication.SUPPORTED_LANGUAGES.contains(result)) {
            return result;
        }

        return "en";
    }

    /** Looks up a localized string by its key. */
    private static String lookupString(String key) {
        return LocalizationManager.getInstance().getStringOrFallback(key);
    }

    /** Creates the dialog for the given guide page in the current language. */
    private static UserGuideDialogFragment openGuide(String guidePrefix, String title) {
        // The language is resolved again on every call, so a language change takes effect on the
        // next open.
        String language = resolveLanguage();
        return UserGuideDialogFragment.newInstance(String.format(Locale.US, "file:///android_asset/www/userguide/%s-%s.html", guidePrefix, language), title);
    }
}
