/*
 * Settings header preference that inflates its own title layout and swaps three known title keys
 * for localized text. onCreateView first hides the divider for the survey title, which it
 * recognizes by either its raw key or the localized text set by an earlier call. It then replaces
 * the title with localized text while the title still holds one of the three keys.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.NEWmobiAudit.R;

import app.i18n.LocalizationManager;

import text.LocaleTextUtil;

public class TitlePreference extends Preference {

    public TitlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitlePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TitlePreference(Context context) {
        super(context);
    }
    private String localize(String code) {
        return LocalizationManager.getInstance().getStringOrFallback(code);
    }
    /**
     * Looks the code up through LocalizationManager, then passes the resulting string through
     * LocaleTextUtil.format.
     */
    private String localizeTitle(String code) {
        return LocaleTextUtil.format(localize(code));
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // With a null parent, the layout's root is inflated without the parent's layout params
        // being applied.
        View titleView = LayoutInflater.from(getContext()).inflate(R.layout.preference_title, null);
        CharSequence title = getTitle();
        String code = title.toString();
        // Matches the raw key, as the title is the first time, or the localized survey text that an
        // earlier onCreateView put in its place.
        if ("title_settings_survey".equals(code) || localizeTitle("title_settings_survey").equals( code)) {
            View dividerLine = titleView.findViewById(R.id.divider_line);
            dividerLine.setVisibility(View.GONE);
        }
        // After setTitle, later calls see the localized text, which no longer matches these keys,
        // so this only rewrites titles that are still raw keys.
        if("title_settings_survey".equals(code)||"title_setting_open_opportunities".equals(code)||"title_settings_inbox".equals(code) ){
            String titleString = localizeTitle(code);
            setTitle(titleString);
        }
        return titleView;
    }
}
