/*
 * Base list type that InboxModel extends. Its own size and get throw, so a subclass must override
 * both.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

public  class SurveyList {
	
	private ArrayList<Survey> surveys = new ArrayList<Survey>();

	public int size() {
		throw null;
	}

	public Survey get(int position) {
		throw null;
	}

}
