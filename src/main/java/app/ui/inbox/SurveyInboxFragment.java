package app.ui.inbox;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxModel;

import app.inbox.adapter.CityAdapter;
import app.inbox.adapter.InboxFragment;
import app.inbox.adapter.NoLocationAdapter;
import app.inbox.adapter.SurveyAdapter;

/** The survey inbox: the list of all active profiles' surveys, laid out as the inbox view setting says. */
public class SurveyInboxFragment extends InboxFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.survey_inbox, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setEmptyStateText(view);
		LayoutInflater inflater = getLayoutInflater();
		InboxModel model = InboxModel.getInstance();
		String inboxView = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_inbox_view", "detailed");
		SurveyAdapter adapter;
		if ("normal".equals(inboxView)) {
			adapter = new CityAdapter(inflater, model, this);
		} else if ("basic".equals(inboxView)) {
			adapter = new NoLocationAdapter(inflater, model, this);
		} else {
			adapter = new SurveyAdapter(inflater, model, this);
		}
		setListAdapter(adapter);
		model.setListener(adapter);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		if (!(view.getTag() instanceof Survey)) {
			return;
		}
		Survey survey = (Survey) view.getTag();
		int id = view.getId();
		if (id == R.id.surveyOpen) {
			startSurveyIfAllowed(survey);
		} else if (id == R.id.surveyOpenReturned) {
			launchSurvey(survey, false);
		} else if (id == R.id.buttonCertOpen) {
			launchSurvey(survey, true);
		} else if (id == R.id.declineButton) {
			((MobiAudit) getActivity()).declineSurvey(survey);
		} else if (id == R.id.surveyCreateNew) {
			((MobiAudit) getActivity()).createSurvey(survey);
		} else {
			super.onClick(view);
		}
	}

	public void dialPhone(String phone) {
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	public void sendEmail(String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(intent);
	}
}
