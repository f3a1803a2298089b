/*
 * Strategy for ordering a survey list; InboxModel takes its instance from
 * MobiAuditSettings.surveyOrder.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

public interface SurveyOrder {
	public ArrayList<Survey> sort(ArrayList<Survey> surveyList);
}
