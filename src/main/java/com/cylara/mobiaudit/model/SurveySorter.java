/*
 * Orders surveys by urgency. Each survey goes into the first bucket whose test it passes, in this
 * order: returned to shopper, overdue, acceptance only, certification, template,
 * submit-on-completion and saved, then the rest. Each bucket is sorted on its own by due or
 * planned date, and the buckets are joined into a new list. The input list is only read.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class SurveySorter implements SurveyOrder {

	@Override
	public ArrayList<Survey> sort(ArrayList<Survey> toBeSorted) {
		ArrayList<Survey> returnedToShopper = new ArrayList<Survey>();
		ArrayList<Survey> overDue = new ArrayList<Survey>();
		ArrayList<Survey> toAccept = new ArrayList<Survey>();
        ArrayList<Survey> toCertify = new ArrayList<Survey>();
		ArrayList<Survey> toSubmit = new ArrayList<Survey>();
		ArrayList<Survey> others = new ArrayList<Survey>();
		ArrayList<Survey> templates = new ArrayList<Survey>();
		// Taken once so that every survey is compared with the same instant.
		Date now = new Date();
		for(Survey survey : toBeSorted){
			if (survey.isReturnedToShopper()) {
				returnedToShopper.add(survey);
			}
			else if(survey.getDueUtcDate() != null && survey.getDueUtcDate().before(now)){
				overDue.add(survey);
			}
			else if(survey.isAcceptanceRequired() && !survey.isCertificationRequired()){
				toAccept.add(survey);
			}
			else if(survey.isCertificationRequired()){
                toCertify.add(survey);
			}
			else if (survey.isTemplate()){
				templates.add(survey);
			}
			else if(survey.isShouldSubmitOnCompleted() && survey.getSaved()){
				toSubmit.add(survey);
			}
			else{
				others.add(survey);
			}
		}
		//Sort list based on due date
		Comparator<Survey> overdueSorter = new Comparator<Survey>() {

			@Override
			public int compare(Survey item0, Survey item1) {
				// Earliest due date first, with null dates last. Example: due dates {null, Mar 2,
				// Mar 1} sort to Mar 1, Mar 2, null. Collections.sort is stable, so equal dates
				// keep their input order.
				int result = 0;
				if (item0.getDueUtcDate() == null
						&& item1.getDueUtcDate() == null) {
					return 0;
				}
				if (item0.getDueUtcDate() == null) {
					return 1;
				}
				if (item1.getDueUtcDate() == null) {
					return -1;
				}
				result = item0.getDueUtcDate().compareTo(item1.getDueUtcDate());
				return result;
			}
		};
		Collections.sort(returnedToShopper, overdueSorter);
		Collections.sort(overDue, overdueSorter);
		Collections.sort(toAccept, overdueSorter);
        Collections.sort(toCertify, overdueSorter);
		Collections.sort(templates, overdueSorter);
		// Unlike the due-date order, surveys with no planned date come first, followed by the
		// earliest planned dates.
		Comparator<Survey> plannedSorter = new Comparator<Survey>() {

			@Override
			public int compare(Survey item0, Survey item1) {
				int result = 0;
				if (item0.getPlannedDate() == null
						&& item1.getPlannedDate() == null) {
					return 0;
				}
				if (item0.getPlannedDate() == null) {
					return -1;
				}
				if (item1.getPlannedDate() == null) {
					return 1;
				}
				result = item0.getPlannedDate().compareTo(
						item1.getPlannedDate());
				return result;
			}
		};
		Collections.sort(toSubmit, plannedSorter);
		Collections.sort(others, plannedSorter);
		// The first bucket's list is reused as the result. Unsorted "others" come before toSubmit
		// even though they were classified after it.
		returnedToShopper.addAll(overDue);
        returnedToShopper.addAll(toAccept);
        returnedToShopper.addAll(toCertify);
		returnedToShopper.addAll(templates);
		returnedToShopper.addAll(others);
		returnedToShopper.addAll(toSubmit);
		return returnedToShopper;
	}
}
