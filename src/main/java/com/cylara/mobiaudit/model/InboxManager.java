/*
 * Holds each active profile's Inbox and its per-survey geo locations in memory, loading them from
 * the inbox data files and saving them back as JSON. init starts a background load of all active
 * profiles and, on the main thread afterwards, rebuilds InboxModel's surveys, notifies the
 * MobiAudit callback and may start a refresh and sync; loadInboxes does the load synchronously
 * without the callback. Either one sets initialized, and saveInboxFile writes nothing until one of
 * them has run. The instance is created lazily by getInstance and dropped by reset.
 */
package com.cylara.mobiaudit.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxFile;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.json.DateAdapter;
import app.sync.SyncManager;

public final class InboxManager {

  private static final String TAG = "InboxManager";
  /**
   * Cleared by reset; getInstance then builds a fresh manager that has not loaded anything.
   */
  private static InboxManager instance;
  MobiAudit mobiAudit;
  public HashMap<String, Inbox> inboxes;
  /**
   * Maps profile id to survey guid to that survey's locations.
   */
  public HashMap<String, HashMap<String, ArrayList<GeoLocation>>> geoLocations;
  public boolean loading;
  public boolean initialized;

  private InboxManager() {
    initialized = false;
    loading = false;
    inboxes = new HashMap<>();
    geoLocations = new HashMap<>();
  }

  public static void reset() {
    instance = null;
  }

  public static InboxManager getInstance() {
    if (instance == null) {
      instance = new InboxManager();
    }
    return instance;
  }

  @SuppressLint("NewApi")
  private void loadAllInboxesAsync() {
    // Both maps are emptied first, so only inboxes loaded in this pass remain.
    inboxes.clear();
    geoLocations.clear();
    loading = true;
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(final Void... args) {
        for (Profile profile : ProfileStore.getInstance().getActiveProfiles()) {
          loadInbox(profile);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void unusedResult) {
        loading = false;
        InboxModel.getInstance().loadSurveys();
        if (mobiAudit != null) {
          mobiAudit.onInboxesLoaded();
          // Refresh and sync run by default; a pending StartSurveyCommand decides instead through
          // isRunSync.
          boolean runSync = true;
          StartSurveyCommand startSurveyCommand = SyncManager.getInstance().getPendingSurvey();
          if (startSurveyCommand != null) {
            runSync = startSurveyCommand.isRunSync();
          }
          if (runSync) {
            mobiAudit.refreshInbox(false);
            mobiAudit.runSync();
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }


  private InboxFile loadInboxFile(String profileId) {
    String json;
    try {
      json = FileStore.readInboxData(profileId);
    } catch (Exception e) {
      throw new InboxManagerFileReadException(e);
    }
    // An empty or missing data.txt falls back to data.txt.tmp; if that is also empty, null is
    // returned. Read errors from either file are wrapped in InboxManagerFileReadException.
    if (json == null || json.equals("")) {
      AuditLog.log(profileId, "0", "LOAD PROFILE", "checking for tmp file");
      try {
        json = FileStore.readInboxDataTmp(profileId);
      } catch (Exception e) {
        throw new InboxManagerFileReadException(e);
      }
      if (json == null || json.equals("")) {
        AuditLog.log(profileId, "0", "LOAD PROFILE", "tmp not found");
        return null;
      } else {
        AuditLog.log(profileId, "0", "LOAD PROFILE", "tmp restored");
      }
    }

    GsonBuilder builder = new GsonBuilder();
    // Date fields are parsed with DateAdapter.
    builder.registerTypeAdapter(Date.class, new DateAdapter());
    return builder.create().fromJson(json, InboxFile.class);
  }

  private void loadInbox(Profile profile) {
    String profileId = profile.getId();
    InboxFile inboxFile = loadInboxFile(profileId);
    if (inboxFile == null) {
      AuditLog.log(profileId, "0", "LOAD PROFILE", "no data file 1");
      // A profile without a data file still gets an empty Inbox, so getInbox returns non-null for
      // it afterwards.
      inboxes.put(profileId, new Inbox());
      return;
    }
    Inbox inbox = inboxFile.getInboxJSONLocal();
    for (Survey survey : inbox.getSurveys()) {
      // Each survey is linked to its profile after parsing; removeSurveys uses that link to find
      // the survey's inbox.
      survey.setProfile(profile);
    }
    for (Resource res : inbox.getResources()) {
      res.migrate();
    }
    inboxes.put(profileId, inbox);

    // Geo locations are kept only if the file has them; getGeoLocationsMap creates an empty map on
    // demand later.
    if (inboxFile.getGeoLocations() != null) {
      geoLocations.put(profileId, inboxFile.getGeoLocations());
    }
  }

  private void loadAllInboxes() {
    for (Profile profile : ProfileStore.getInstance().getActiveProfiles()) {
      loadInbox(profile);
    }
    InboxModel.getInstance().loadSurveys();
  }

  public void createInbox(Profile profile) {
    inboxes.put(profile.getId(), new Inbox());
  }

  public void removeGeoLocation(String profileId, String guid) {
    getGeoLocationsMap(profileId).remove(guid);
  }

  public String getDbPassResources(String profileId) {
    Inbox inbox = getInbox(profileId);
    if (inbox == null) {
      // An inbox that is not in memory is read from disk without being cached.
      InboxFile inboxFile = loadInboxFile(profileId);
      // Without data files the inbox is empty, as loadInbox makes it.
      inbox = inboxFile == null ? new Inbox() : inboxFile.getInboxJSONLocal();
    }
    return inbox.getDbPassResources();
  }

  public HashMap<String, ArrayList<GeoLocation>> getGeoLocationsMap(String profileId) {
    HashMap<String, ArrayList<GeoLocation>> map = geoLocations.get(profileId);
    // A missing map is created and stored, so puts into the returned map persist and are written
    // by saveInboxFile.
    if (map == null) {
      map = new HashMap<>();
      geoLocations.put(profileId, map);
    }
    return map;
  }

  public ArrayList<GeoLocation> getGeoLocations(String profileId, String surveyGuid) {
    ArrayList<GeoLocation> locations = getGeoLocationsMap(profileId).get(surveyGuid);
    // A missing list is new and not stored; to keep locations, pass them to putGeoLocations.
    if (locations == null) {
      locations = new ArrayList<>();
    }

    return locations;
  }

  public Inbox getInbox(String profileId) {
    return inboxes.get(profileId);
  }

  public void init(MobiAudit mobiAudit) {
    this.mobiAudit = mobiAudit;
    // The callback is replaced on every call, but loading starts only the first time.
    if (!initialized) {
      loadAllInboxesAsync();
      initialized = true;
    }
  }

  public void loadInboxes() {
    if (!initialized) {
      loadAllInboxes();
      initialized = true;
    }
  }

  @SuppressLint("NewApi")
  public void reloadInbox(final Profile profile) {
    // Needs init to have set mobiAudit first, since the loading indicator and the refresh go
    // through it.
    mobiAudit.showLoading();
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(final Void... arg) {
        loadInbox(profile);
        return null;
      }

      protected void onPostExecute(Void result) {
        mobiAudit.hideLoading();
        InboxModel.getInstance().loadSurveys();
        mobiAudit.refreshInbox(true);
        super.onPostExecute(result);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void removeInbox(Profile profile) {
    inboxes.remove(profile.getId());
    InboxModel.getInstance().loadSurveys();
  }

  public void removeSurveys(ArrayList<Survey> surveys) {
    for (Survey survey : surveys) {
      Inbox inbox = getInbox(survey.getProfile().getId());
      // Each survey's profile must have an inbox in the map.
      inbox.removeSurvey(survey);
    }
  }

  /* synchronized against itself */
  public synchronized void saveInboxFile(String profileId) {
    // Nothing is written before init or loadInboxes has run, or for a profile with no inbox.
    if (!initialized) {
      return;
    }
    Inbox inbox = getInbox(profileId);
    if (inbox == null) {
      return;
    }
    InboxFile inboxFile = new InboxFile();
    inboxFile.setInboxJSONLocal(inbox);
    if (geoLocations != null) {
      inboxFile.setGeoLocations(getGeoLocationsMap(profileId));
    }
    FileStore.saveInboxData(profileId, new Gson().toJson(inboxFile));
  }

  public void putGeoLocations(String profileId, String surveyGuid, ArrayList<GeoLocation> locations) {
    getGeoLocationsMap(profileId).put(surveyGuid, locations);
  }
}
