/*
 * Holds the survey inbox for the main activity. loadSurveys gathers every survey from the active
 * profiles' inboxes on a background thread. filterSurveys then narrows them by the selected filter
 * sections, drops surveys not visible in the inbox and orders the rest with the configured
 * SurveyOrder. The result goes into the static displayedSurveys, which size, get and the project,
 * sample point, script and survey summaries all read. notifyUi pushes the count and a refresh to
 * the activity on the UI thread and then starts a pending survey or sync. setActivity must run
 * before applyFilters or clearFilters, which call the activity without a null check.
 */
package com.cylara.mobiaudit.model;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import app.sync.SyncManager;

import com.cylara.mobiaudit.FilterFragment;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditSettings;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Inbox model shared through getInstance(). The displayed, filtered and sorted list lives in the
 * static displayedSurveys. allSurveys holds everything loaded from the active profiles' inboxes.
 */
public class InboxModel extends SurveyList {
	
	/**
	 * Called on the UI thread at the end of each notifyUi run, even when no activity is set.
	 */
	public interface InboxListener {
		public void onUpdated();
	}
	
	/**
	 * Created lazily by getInstance.
	 */
	private static InboxModel instance;
	/**
	 * Replaced as a whole by applyFilters, clearFilters and the load task; removeSurvey is the
	 * only place that edits it in place.
	 */
	private static ArrayList<Survey> displayedSurveys = new ArrayList<Survey>();
	private Script script;
	/**
	 * notifyUi checks this for null again inside its UI-thread runnable.
	 */
	MobiAudit activity;
	InboxListener listener;
	private ArrayList<Survey> allSurveys = new ArrayList<Survey>();
	/**
	 * Maps a filter section key to its selected values; null or empty means no filtering.
	 * getFilters creates an empty map on demand.
	 */
	HashMap<String, HashSet<String>> filters;
    /**
     * When true, the next notifyUi that finds no pending survey command calls continueSync(true).
     * Every notifyUi that runs a sync or starts a survey resets it to false.
     */
    public boolean syncPending;
	/**
	 * Together with samplePoint and script, narrows what getSamplePoints, getScripts and
	 * getSurveys return; null means no narrowing.
	 */
	private Project project = null;
	private SamplePoint samplePoint = null;
	/**
	 * Read once when the model is built, so later reassignment of the setting does not reach this
	 * instance.
	 */
	private SurveyOrder sorter = MobiAuditSettings.surveyOrder;
	
	private InboxModel()
	{}
	
	private ArrayList<Survey> sortSurveys(ArrayList<Survey> surveyList){
		return sorter.sort(surveyList);
    }
	
	/**
	 * Builds a new list and never edits inboxSurveys. A survey must match every active section,
	 * and any one value within a section. Example: with CITY {A, B} and SURVEY {X}, a survey in
	 * city B named X is kept, and one in city C is dropped.
	 */
	private ArrayList<Survey> filterSurveys(ArrayList<Survey> inboxSurveys) {
		ArrayList<Survey> filteredList = new ArrayList<Survey>();

		// The clone matters because removeHidden edits the list it is given, and allSurveys must
		// keep its hidden entries.
		if (filters == null || filters.size() == 0)
			return sortSurveys(removeHidden((ArrayList<Survey>)inboxSurveys.clone()));
		

		HashSet<String> cities = filters.get("CITY");
		HashSet<String> locations = filters.get("LOCATION ");
		HashSet<String> surveys = filters.get("SURVEY");

		// A section present with no values counts as no filter for that field.
		boolean filterByCity = cities != null && cities.size() > 0;
		boolean filterByLocation = locations != null && locations.size() > 0;
		boolean filterBySurvey = surveys != null && surveys.size() > 0;
		

		for (Survey survey : inboxSurveys) {
				if (filterByCity && !cities.contains(survey.getCity()))
					continue;

				if (filterByLocation && !locations.contains(survey.getLocation()))
					continue;

				if (filterBySurvey && !surveys.contains(survey.getName()))
					continue;
				

				filteredList.add(survey);
		}
		// removeHidden may edit filteredList in place because it is a fresh list owned here.
		return sortSurveys(removeHidden(filteredList));
	}
	
	public static InboxModel getInstance() {
		if (instance == null) {
			instance = new InboxModel();
		}
		return instance;
	}
	
	/**
	 * Iterates over a copy so that entries can be removed from list without a
	 * ConcurrentModificationException; the same list object is returned.
	 */
	private ArrayList<Survey> removeHidden(ArrayList<Survey> list) {
		for (Survey survey : new ArrayList<Survey>(list)) {
			if (!survey.isInboxVisibility()) {
				list.remove(survey);
			}
		}
		return list;
	}

	/**
	 * Stores the selection that getScripts and getSurveys narrow by; displayedSurveys stays as it
	 * is.
	 */
	public  void setSamplePoint(SamplePoint samplePoint) {
		this.samplePoint = samplePoint;

		filterSurveys(allSurveys);
	}

	/**
	 * Stores the script that getSurveys narrows by; displayedSurveys stays as it is.
	 */
	public  void setScript(Script script) {
		this.script = script;

		filterSurveys(allSurveys);
	}
	
	/**
	 * Counts only the filtered, visible and sorted surveys, so positions match get.
	 */
	@Override
	public int size() {
		return displayedSurveys.size();
	}
	
	@Override
	public Survey get(int position) {
		return displayedSurveys.get(position);
	}

	/**
	 * Only selected items count. The filter count is the number of sections with a selection, not
	 * the number of items: two cities plus one survey name gives 2.
	 */
	public void applyFilters(ArrayList<FilterFragment.FilterItem> filterItems) {
		activity.showLoading();
		// A fresh map ensures that items deselected since the last call drop out.
		filters = new HashMap<String, HashSet<String>>();
		for (FilterFragment.FilterItem filter:filterItems) {
			if (filter.selected) {
				HashSet<String> section = filters.get(filter.section.key);
				if (section == null) {
					section = new HashSet<String>();
					filters.put(filter.section.key, section);
				}
				section.add(filter.value);
			}
		}
		activity.setFilterCount(filters.size());
		displayedSurveys = filterSurveys(allSurveys);
		notifyUi();
	}

	public void clearFilters() {
		filters = null;
		// With filters null, filterSurveys only removes hidden surveys and sorts.
		InboxModel.displayedSurveys = filterSurveys(allSurveys);
		activity.setFilterCount(0);
		notifyUi();
	}

	public int getFilterCount() {
		return filters == null ? 0 : filters.size();
	}

	/**
	 * Returns the live map, so callers' edits apply at the next filterSurveys run.
	 */
	public HashMap<String, HashSet<String>> getFilters() {
		if (filters == null) {
			filters = new HashMap<String, HashSet<String>>();
		}
		return filters;
	}

	public Project getProject() {
		return project;
	}
	/**
	 * Groups displayedSurveys by client ID and name, and ignores the current project selection. A
	 * project is marked closed if any of its surveys is closed. Its instance count includes closed
	 * surveys, and its sample point count is the number of distinct locid+location keys.
	 */
	public ArrayList<Project> getProjects() {
		// Project that also remembers the distinct sample points it covers
		class ProjectSummary extends Project {
			HashSet<String> locations = new HashSet<String>();
		}
		HashMap<String, ProjectSummary> projects = new HashMap<String, ProjectSummary>();
		for (int i = 0; i < displayedSurveys.size(); i++) {
			Survey survey = displayedSurveys.get(i);
			// The key is the plain concatenation of ID and name, the same form getSamplePoints,
			// getScripts and getSurveys compare against.
			ProjectSummary project = projects.get(survey.getClientID() + survey.getClientName());
			if (project == null) {
				project = new ProjectSummary();
				project.setClosed(false);
				project.setId(survey.getClientID());
				project.setName(survey.getClientName());
				projects.put(survey.getClientID() + survey.getClientName(), project);
			}
			if (survey.isClosed()) {
				project.setClosed(true);
			}
			project.setInstanceCount(project.getInstanceCount() + 1);
			project.locations.add(survey.getLocid() + survey.getLocation());
			project.setSamplePoints(project.locations.size());
		}
		ArrayList<Project> list = new ArrayList<Project>(projects.values());
		Collections.sort(list);
		return list;
	}
	public SamplePoint getSamplePoint() {
		return samplePoint;
	}
	/**
	 * Unlike getProjects, this skips closed surveys and keeps only the selected project, or all
	 * projects when none is selected. Example: three open surveys at one location and one closed
	 * survey there give a single SamplePoint with 3 instances.
	 */
	public ArrayList<SamplePoint> getSamplePoints() {
		HashMap<String, SamplePoint> locations = new HashMap<String, SamplePoint>();
		String key = null;
		if (project != null) {
			key = project.getId() + project.getName();
		}
		for (int i = 0; i < displayedSurveys.size(); i++) {
			Survey survey = displayedSurveys.get(i);
			if (key != null && !(survey.getClientID() + survey.getClientName()).equals(key)) {
				continue;
			}
			if (survey.isClosed()) {
				continue;
			}
			String locationKey = survey.getLocid() + survey.getLocation();
			SamplePoint location = locations.get(locationKey);
			if (location == null) {
				location = new SamplePoint();
				location.setLocID(survey.getLocid());
				location.setLocation(survey.getLocation());
				locations.put(locationKey, location);
			}
			location.setInstances(location.getInstances() + 1);
		}
		ArrayList<SamplePoint> list = new ArrayList<SamplePoint>(locations.values());
		Collections.sort(list);
		return list;
	}
	public Script getScript() {
		return script;
	}
	/**
	 * Narrows by the selected project and sample point and skips closed surveys. The first survey
	 * seen for a script key becomes its first instance, so displayedSurveys order decides which one that
	 * is.
	 */
	public ArrayList<Script> getScripts() {
		HashMap<String, Script> scripts = new HashMap<String, Script>();
		String projectKey = null;
		if (project != null) {
			projectKey = project.getId() + project.getName();
		}
		String samplePointKey = null;
		if (samplePoint != null) {
			samplePointKey = samplePoint.getLocID() + samplePoint.getLocation();
		}
		for (int i = 0; i < displayedSurveys.size(); i++) {
			Survey survey = displayedSurveys.get(i);
			if (projectKey != null && !(survey.getClientID() + survey.getClientName()).equals(projectKey)) {
				continue;
			}
			if (samplePointKey != null && !(survey.getLocid() + survey.getLocation()).equals(samplePointKey)) {
				continue;
			}
			if (survey.isClosed()) {
				continue;
			}
			// Surveys from different sample points or projects share one entry when their script
			// key matches and no selection separates them.
			String key = survey.getScriptKey();
			Script script = scripts.get(key);
			if (script == null) {
				script = new Script();
				script.setId(survey.getScriptKey());
				script.setName(survey.getScriptTitle());
				script.setFirstInstance(survey);
				script.setEvaluationTypeID(survey.getEvaluationTypeID());
				scripts.put(key, script);
			}
			script.setInstances(script.getInstances() + 1);
		}
		ArrayList<Script> list = new ArrayList<Script>(scripts.values());
		Collections.sort(list);
		return list;
	}

	/**
	 * Applies the project, sample point and script selections in turn, skips closed surveys and
	 * passes the result through the sorter again.
	 */
	public ArrayList<Survey> getSurveys() {
		ArrayList<Survey> list = new ArrayList<Survey>();
		String projectKey = null;
		if (project != null) {
			projectKey = project.getId() + project.getName();
		}
		String samplePointKey = null;
		if (samplePoint != null) {
			samplePointKey = samplePoint.getLocID() + samplePoint.getLocation();
		}
		String scriptKey = null;
		if (script != null) {
			scriptKey = script.getId();
		}
		for (int i = 0; i < displayedSurveys.size(); i++) {
			Survey survey = displayedSurveys.get(i);
			if (projectKey != null && !(survey.getClientID() + survey.getClientName()).equals(projectKey)) {
				continue;
			}
			if (samplePointKey != null && !(survey.getLocid() + survey.getLocation()).equals(samplePointKey)) {
				continue;
			}
			if (scriptKey != null && !survey.getScriptKey().equals(scriptKey)) {
				continue;
			}
			if (survey.isClosed()) {
				continue;
			}
			list.add(survey);
		}
		return sortSurveys(list);
	}
	/**
	 * A shallow copy: callers can reorder or resize it without touching allSurveys, but the Survey
	 * objects are shared.
	 */
	public ArrayList<Survey> getAllSurveys() {
		return (ArrayList<Survey>) allSurveys.clone();
	}

	public void setActivity(MobiAudit activity) {
		this.activity = activity;
	}
	
	@SuppressLint("NewApi")
	public void loadSurveys() {
		// Cleared at once, so until onPostExecute runs, getAllSurveys is empty while
		// displayedSurveys still holds the previous result.
		allSurveys.clear();
		try {
			if (activity != null)
				activity.showLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
			ArrayList<Survey> loadedSurveys = new ArrayList<Survey>();
			ArrayList<Survey> filteredSurveys = new ArrayList<Survey>();
			@Override
			protected Integer doInBackground(Integer... params) {
				// Runs off the UI thread. Surveys are tagged with the profile they came from and
				// then filtered with whatever filters are set at that moment.
				InboxManager manager = InboxManager.getInstance();
				ProfileStore store = ProfileStore.getInstance();
				for (Profile profile : store.getActiveProfiles()) {
					Inbox inbox = manager.getInbox(profile.getId());
					if (inbox != null) {
						ArrayList<Survey> surveys = inbox.getSurveys();
						for(Survey survey: surveys ){
							survey.setProfile(profile);
						}
						loadedSurveys.addAll(surveys);
					}
				}
				filteredSurveys = filterSurveys(loadedSurveys);
				return null;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// Results are published here on the UI thread, so size and get never see a
				// half-built list.
				allSurveys = loadedSurveys;
				displayedSurveys = (ArrayList<Survey>) filteredSurveys.clone();
				notifyUi();
			}
		};
		// The thread pool executor lets this run alongside other AsyncTasks instead of waiting in
		// the serial default queue.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * If activity is null, runOnUiThread throws and the exception is caught, so neither the
	 * activity nor the listener hears of the update.
	 */
	public void notifyUi() {
		try
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						activity.setSurveyCount(size());
						activity.refreshInbox();
						// A pending command takes priority over syncPending. Both branches reset
						// syncPending.
						StartSurveyCommand command = SyncManager.getInstance().getPendingSurvey();
						if (command != null) {
							if (command.isRunSync()) {
								syncPending = false;
								activity.runSync();
							}
							else {
								// The command is cleared before the survey starts, so a later
								// notifyUi does not start it again. The runSync branch leaves the
								// command in place.
								SyncManager.getInstance().setPendingSurvey(null);
								syncPending = false;
								activity.startSurvey(command);
							}
						}
						else if (syncPending) {
							syncPending = false;
							activity.continueSync(true);
						}
					}
					if (listener != null)
						listener.onUpdated();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Edits both lists in place but does not call notifyUi.
	 */
	public void removeSurvey(Survey survey) {
		allSurveys.remove(survey);
		displayedSurveys.remove(survey);
	}
	/**
	 * Holds one listener; a new one replaces the previous.
	 */
	public void setListener(InboxListener listener) {
		this.listener = listener;
	}
	public void setProject(Project project) {
		this.project = project;

		filterSurveys(allSurveys);
	}
}
