/*
 * Subclasses the inbox survey adapter so the location line shows the survey's unescaped city,
 * rendered as HTML, instead of the escaped full location.
 */
package app.inbox.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyList;

import app.ui.inbox.SurveyInboxFragment;

public class CityAdapter extends SurveyAdapter {
    public CityAdapter(LayoutInflater inflater, SurveyList model, SurveyInboxFragment listener) {
        super(inflater, model, listener);
    }

    @Override
    protected void bindLocation(View v, ViewHolder h, Survey s) {
        h.location.setText(Html.fromHtml(s.getUnescapedCity()));
    }
}
