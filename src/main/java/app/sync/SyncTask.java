/*
 * Background sync of every active profile, run as an AsyncTask. doInBackground calls syncProfile
 * for each profile. syncProfile fetches the inbox, uploads changed surveys (with conflict choice
 * and optional submit), merges the server and device inboxes, downloads missing survey and proto
 * files, syncs datasets and resources, imports quotas, uploads the audit log and registers for
 * push. Failures are collected in the caller's errors map instead of stopping the run. Progress
 * and conflicts reach the UI thread through publishProgress, and onPostExecute notifies the
 * SyncListener. Both serverIds and errors belong to the caller and are changed in place.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.FileStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.quotas.QuotaDatabaseHelper;
import com.cylara.mobiaudit.quotas.QuotaSyncImporter;
import com.cylara.mobiaudit.quotas.QuotasCache;
import com.cylara.mobiaudit.sync.dao.MHUploadAttachmentResponse;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import app.database.DatasetTable;
import app.database.RawDatasetDatabase;
import app.i18n.LocalizationManager;
import app.storage.DateUtils;
import app.storage.FileUtils;
import app.storage.HttpClient;
import app.storage.UrlEncoder;

/**
 * One sync of every active profile: fetch the inbox, send the surveys changed on the device (and
 * submit those asked for), then fetch what the inbox needs (surveys, protos, resources, quotas),
 * upload the audit log and register for push. Each step is published as a SyncProgress; a version
 * conflict is published with both copies and the task waits on the app context for the choice.
 */
public class SyncTask extends AsyncTask<Void, SyncProgress, Void>
{
	private final boolean tourShown;

	/**
	 * Server ids of the surveys the caller wants submitted; each id is removed once its submit
	 * succeeds, so the caller's set ends up holding only what is left.
	 */
	private final HashSet<String> serverIds;

	/**
	 * Filled by addError while holding the map's own lock; keys have the form "username (inbox
	 * string)".
	 */
	private final HashMap<String, ArrayList<ErrorItem>> errors;

	/**
	 * Read before every profile without a null check, so it must be set before the task runs;
	 * while getRunning is true, profiles are skipped.
	 */
	private SyncFlag throttle;

	private SyncResultListener progressListener;

	private SyncListener syncListener;

	/**
	 * Label carried by every progress update for the current profile.
	 */
	private String profileName;

	/**
	 * Reset for each profile and increased by every progress call, including the calls per survey,
	 * attachment and resource.
	 */
	private long step;

	/**
	 * Fixed total reported with every progress update.
	 */
	private static final long STEPS = 6;

	public SyncTask(boolean tourShown, HashSet<String> serverIds, HashMap<String, ArrayList<ErrorItem>> errors)
	{
		this.tourShown = tourShown;
		this.serverIds = serverIds;
		this.errors = errors;
	}

	public void setSyncThrottle(SyncFlag throttle)
	{
		this.throttle = throttle;
	}

	public void setProgressListener(SyncResultListener progressListener)
	{
		this.progressListener = progressListener;
	}

	public void setSyncListener(SyncListener syncListener)
	{
		this.syncListener = syncListener;
	}

	private static String getString(String key)
	{
		return LocalizationManager.getInstance().getStringOrFallback(key);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		for (Profile profile : ProfileStore.getInstance().getActiveProfiles())
		{
			// While the tour is on, only the demo tour's profile talks to its server.
			if (throttle.getRunning() || (tourShown && !profile.getIsTour()))
			{
				// A skipped profile gets no error entry and no progress.
				continue;
			}
			profileName = profile.getProfileStringInbox();
			step = 0;
			try
			{
				syncProfile(profile);
			}
			catch (Exception e)
			{
				// Any unchecked failure is logged and recorded for that profile, and the loop goes
				// on to the next profile.
				AuditLog.log(profile.getId(), "0", "SYNC", "Sync error: " + e);
				addError(profile, getString("R.string.message_error_syncing"), e);
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(SyncProgress... values)
	{
		if (progressListener != null)
		{
			// Only the first value is forwarded, because every publishProgress call in this class
			// passes exactly one.
			progressListener.onResult(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Void result)
	{
		if (syncListener != null)
		{
			syncListener.onFinished();
		}
	}

	private void progress(String key, String detail)
	{
		// Each call uses the current step and then increments it; a null detail is shown as an
		// empty line.
		publishProgress(new SyncProgress(profileName).setLine1(getString(key)).setLine2(detail == null ? "" : detail)
				.setCurrentProgress(step++).setTotalProgress(STEPS));
	}

	private void addError(Profile profile, String message, Exception error)
	{
		// For example, user u1 with inbox string A is stored under "u1 (A)", so all errors of one
		// profile share one list.
		String key = profile.getUsername() + " (" + profile.getProfileStringInbox() + ")";
		synchronized (errors)
		{
			if (!errors.containsKey(key))
			{
				errors.put(key, new ArrayList<ErrorItem>());
			}
			errors.get(key).add(new ErrorItem(message, error));
		}
	}

	private void syncProfile(Profile profile)
	{
		progress("R.string.sync_step_inbox", null);
		String result = ServerApi.getInbox(profile);
		// A null inbox means the request failed, and HttpClient.lastError holds the cause. The
		// profile stops here, so its first-sync flag is not cleared.
		if (result == null)
		{
			addError(profile, getString("R.string.sync_unable_to_connect_to_server") + " " + getString("R.string.sync_try_again"),
					HttpClient.lastError);
			return;
		}
		if (result.contains("authenticationFailure"))
		{
			// The messages LockScreen and ErrorDialogFragment look for.
			String code = !result.contains("AccountBlocked") ? "ERROR_AUTHENTIVATION_FAILURE"
					: result.contains("ForcePasswordChange") ? "ERROR_AUTHENTIVATION_FAILURE_CHANGE_PASSWORD" : "ERROR_AUTHENTIVATION_FAILURE_BLOCKED";
			// The code is chosen from markers in the answer: without AccountBlocked it is a plain
			// failure; with AccountBlocked and ForcePasswordChange it is the change-password code;
			// otherwise it is blocked. The message is then chosen from the code's suffix.
			String message = code.endsWith("FAILURE") ? "R.string.sync_wrong_password"
					: code.endsWith("BLOCKED") ? "ma_message_account_blocked" : "ma_message_force_password_change_add_profile";
			addError(profile, getString(message), new Exception(code));
			return;
		}
		Inbox remote = new Gson().fromJson(result, Inbox.class);
		InboxManager manager = InboxManager.getInstance();
		Inbox local = manager.getInbox(profile.getId());
		// With no saved inbox, the device is treated as having no surveys.
		if (local == null)
		{
			local = new Inbox();
		}
		// This map is changed during the upload loop: submitted surveys are removed, so the merge
		// below leaves them out.
		HashMap<String, Survey> remoteById = remote.getSurveysByServerSurveyId();
		// Server ids posted in this run; the merge keeps the device copy of these.
		HashSet<String> sent = new HashSet<String>();

		progress("R.string.sync_step_upload", null);
		// Iterates a copy, because the loop removes surveys from the local inbox.
		for (Survey survey : new ArrayList<Survey>(local.getSurveys()))
		{
			survey.setProfile(profile);
			Survey server = remoteById.get(survey.getServerID());
			boolean submit = serverIds.contains(survey.getServerID())
					|| (survey.isShouldSubmitOnCompleted() && "complete".equals(survey.getStat()));
			// A practice survey is never sent.
			if (survey.isPractice() || (!survey.getSaved() && !submit))
			{
				// Apart from practice surveys, a survey is skipped when it has no unsent changes
				// and nothing asks for it to be submitted.
				continue;
			}
			// The server's copy was saved after this device's copy: someone else changed it.
			if (survey.getSaved() && server != null && server.lastSaved != null
					&& (survey.lastSaved == null || server.lastSaved.compareTo(survey.lastSaved) > 0))
			{
				// The lastSaved values are compared as strings. A device copy with no lastSaved
				// always loses to a server copy that has one.
				int choice = askVersionConflict(survey, server);
				if (choice == R.id.buttonServer)
				{
					// The survey file is fetched again below.
					FileStore.deleteViewState(profile.getId(), survey.getId());
					// Taking the server's copy removes the local file and entry. The survey is
					// still in remoteById, so the merge takes the server's copy and the download
					// step fetches its file.
					FileUtils.deleteFile(surveyPath(profile, survey));
					local.removeSurvey(survey);
					continue;
				}
				if (choice != R.id.buttonLocal)
				{
					// Any other choice, including the skip returned on interrupt, leaves the
					// survey alone for this run. It is still saved, so the merge keeps the device
					// copy.
					continue;
				}
			}
			progress("R.string.sync_step_upload", survey.getIdForInbox());
			if (!sendSurvey(profile, survey))
			{
				// sendSurvey has already recorded the error, and the survey is neither marked as
				// sent nor submitted.
				continue;
			}
			sent.add(survey.getServerID());
			if (submit)
			{
				if (ServerApi.sendSurveyCompleted(survey))
				{
					serverIds.remove(survey.getServerID());
					remoteById.remove(survey.getServerID());
					// After a successful submit the survey is removed from serverIds, remoteById
					// and the local inbox, and its files are deleted, so the merge forgets it
					// entirely.
					local.removeSurvey(survey);
					survey.deleteSurveyFiles();
				}
				else
				{
					// A failed submit records an error without an exception; the id stays in
					// serverIds for the next run.
					addError(profile, getString("R.string.sync_sync_faild") + " " + survey.getIdForInbox(), null);
				}
			}
		}

		// The server's inbox replaces the device's, except for surveys with changes still to send and
		// those just sent (the inbox was fetched before they were).
		Inbox merged = remote;
		// The server's inbox object is reused: its survey list is rebuilt here, while its other
		// contents, such as resources and the quota flag, are kept.
		merged.surveys.clear();
		// Built after the upload loop, so it no longer contains surveys that were dropped or
		// submitted.
		HashMap<String, Survey> localById = local.getSurveysByServerSurveyId();
		for (Survey survey : remoteById.values())
		{
			// Removing each match leaves only the surveys the server no longer lists.
			Survey mine = localById.remove(survey.getServerID());
			if (mine != null && (mine.getSaved() || sent.contains(mine.getServerID())))
			{
				// A device copy with unsent changes, or one posted in this run, replaces the
				// server entry.
				survey = mine;
			}
			else if (mine != null)
			{
				// Otherwise the server entry is used but keeps the device's work. If the server's
				// lastSaved differs from the device's, the survey file is deleted so that it is
				// downloaded again below.
				survey.setWork(mine.getWork());
				if (survey.lastSaved != null && !survey.lastSaved.equals(mine.lastSaved))
				{
					FileUtils.deleteFile(surveyPath(profile, survey));
				}
			}
			survey.setProfile(profile);
			merged.surveys.add(survey);
		}
		for (Survey gone : localById.values())
		{
			if (gone.getSaved())
			{
				// A survey the server no longer lists is kept only while it has unsent changes;
				// otherwise its files are deleted.
				merged.surveys.add(gone);
			}
			else
			{
				gone.setProfile(profile);
				gone.deleteSurveyFiles();
			}
		}
		manager.inboxes.put(profile.getId(), merged);
		// The merged inbox is stored before any download, so a failure later on does not lose the
		// merge.
		manager.saveInboxFile(profile.getId());

		progress("R.string.sync_step_surveys", null);
		for (Survey survey : merged.getSurveys())
		{
			if (!FileUtils.fileExists(surveyPath(profile, survey)))
			{
				progress("R.string.sync_step_surveys", survey.getIdForInbox());
				String xml = ServerApi.getSurveyXml(profile, survey.getServerID(), survey.getGenerationVersion());
				// An answer starting with an error Response element counts as a failure, just like
				// no answer at all.
				if (xml == null || xml.startsWith("<Response stat=\"error\""))
				{
					addError(profile, getString("R.string.sync_sync_faild") + " " + survey.getIdForInbox(), HttpClient.lastError);
				}
				else
				{
					FileStore.saveSurvey(profile.getId(), survey.getId(), xml);
				}
			}
			String protoPath = MobiAuditBaseApplication.getStorageRoot() + profile.getId() + "/Protos/" + survey.getProtoId() + ".txt";
			// The proto path is built before the null check, but it is used only when a proto id
			// exists.
			if (survey.getProtoId() != null && !FileUtils.fileExists(protoPath))
			{
				String proto = ServerApi.buildProtoSurveyRequest(profile, survey.getProtoId(), survey.getGenerationVersion()).post();
				if (proto == null || proto.startsWith("<Response stat=\"error\""))
				{
					addError(profile, getString("R.string.sync_sync_faild") + " " + survey.getProtoId(), HttpClient.lastError);
				}
				else
				{
					FileStore.saveProto(profile.getId(), survey.getProtoId(), proto);
				}
			}
		}

		progress("R.string.sync_step_resources", null);
		DatasetTable datasets = new DatasetTable(new RawDatasetDatabase(MobiAuditBaseApplication.getAppContext(), profile.getId()));
		for (Resource resource : merged.getResources())
		{
			// The file name is set on every resource and saved with the inbox below.
			resource.setFilename(FileStore.getResourcePath(profile, resource));
			// A dataset resource (one with columns) sends the device's changes to its rows first.
			boolean dataset = !resource.getColumns().isEmpty();
			// Dataset row changes are uploaded only when the dataset file already exists.
			if (dataset && FileUtils.fileExists(resource.getFilename())
					&& !datasets.uploadChanges(profile, OpportunityManager.getInstance().fetchIdentityAlias(profile), resource))
			{
				addError(profile, getString("R.string.sync_sync_faild") + " " + resource.getGuid(), HttpClient.lastError);
			}
			// Only missing files are downloaded; an existing resource file is kept as it is.
			if (!FileUtils.fileExists(resource.getFilename()))
			{
				progress("R.string.sync_step_resources", resource.getDataSetName());
				if (!ServerApi.downloadResource(profile, resource, null))
				{
					addError(profile, getString("R.string.sync_sync_faild") + " " + resource.getGuid(), HttpClient.lastError);
				}
				else if (dataset)
				{
					// Rows are imported only right after a fresh download; an import failure is
					// recorded without removing the downloaded file.
					try
					{
						datasets.importResource(resource);
					}
					catch (Exception e)
					{
						addError(profile, getString("R.string.sync_sync_faild") + " " + resource.getGuid(), e);
					}
				}
			}
		}
		// Saved again so that the resource file names set above are stored.
		manager.saveInboxFile(profile.getId());

		if (merged.isQuotasSupport())
		{
			progress("R.string.sync_step_quotas", null);
			QuotaDatabaseHelper quotaDao = QuotasCache.getInstance().getOrCreate(profile.getId());
			// The saved version asks only for what changed since the last import.
			String quotas = ServerApi.getQuotas(profile, quotaDao.getVersion());
			// A null quota answer is skipped without recording an error.
			if (quotas != null)
			{
				new QuotaSyncImporter(profile, quotaDao).importResponse(quotas);
			}
		}

		progress("R.string.sync_step_log", null);
		String log = AuditLog.readLog(profile.getId());
		if (log != null && log.length() > 0)
		{
			String answer = ServerApi.sendBlackBox(profile, log);
			// The log is cleared only after an answer that is not null and not "500"; otherwise it
			// is sent again on the next sync.
			if (answer != null && !"500".equals(answer))
			{
				AuditLog.clearLog(profile.getId());
			}
		}
		registerPush(profile);

		// Reached only when every step has run without returning early or throwing, so a
		// connection or authentication failure leaves the flag set.
		profile.isFirstSync = false;
		ProfileStore.getInstance().save();
	}

	private static String surveyPath(Profile profile, Survey survey)
	{
		return MobiAuditBaseApplication.getStorageRoot() + profile.getId() + "/Surveys/" + survey.getId() + ".txt";
	}

	/**
	 * Posts the survey's data and its attachments; false (with an error) when the server refused
	 * either.
	 */
	private boolean sendSurvey(Profile profile, Survey survey)
	{
		// A failed attachment means the survey data is not posted in this run.
		if (!uploadAttachments(profile, survey))
		{
			return false;
		}
		// A survey without unsaved changes (one that is only being submitted) posts nothing and
		// counts as sent.
		if (survey.getSaved())
		{
			String data = FileStore.readSurvey(profile.getId(), survey.getId());
			// The server keeps the time of this post as the copy's lastSaved: the device's copy is then the server's.
			String lastSaved = DateUtils.formatUsDateTime(new Date()).replace(' ', 'T');
			// The survey field comes last, so its encoded data can be appended directly after the
			// "=".
			String body = String.format(Locale.US,
					"username=%s&password=%s&SurveyInstanceID=%s&stat=%s&lastSaved=%s&keepalive=true&usesession=true&survey=",
					UrlEncoder.encode(profile.getUsername()), UrlEncoder.encode(profile.getPassword()),
					UrlEncoder.encode(survey.getServerID()), UrlEncoder.encode(survey.getStat() == null ? "" : survey.getStat()),
					UrlEncoder.encode(lastSaved));
			String result = ServerApi.buildSurveyPostRequest(profile, body + UrlEncoder.encode(data == null ? "" : data)).post();
			// Success requires a stat attribute equal to "ok" in the answer.
			if (result == null || !"ok".equals(UrlEncoder.getAttribute(result, "stat")))
			{
				AuditLog.log(profile.getId(), survey.getIdForLogs(), "ERROR POST", "Resp: " + result);
				addError(profile, getString("R.string.sync_sync_faild") + " " + survey.getIdForInbox(), HttpClient.lastError);
				return false;
			}
			// The device copy takes the posted lastSaved, so the next conflict check sees it as
			// equal to the server's.
			survey.lastSaved = lastSaved;
			survey.setSaved(false);
		}
		return true;
	}

	private boolean uploadAttachments(Profile profile, Survey survey)
	{
		AttachmentStore store = AttachmentStore.getInstance();
		HashMap<String, AttachmentImage> attachments = store.getAttachments(profile, survey);
		boolean ok = true;
		// Iterates a copy of the keys, because deleted attachments are removed from the map during
		// the loop.
		for (String key : new ArrayList<String>(attachments.keySet()))
		{
			AttachmentImage image = attachments.get(key);
			if (image.isDeleted())
			{
				// A deleted attachment that was never uploaded is simply dropped. An uploaded one
				// is dropped only after the server answers the delete; otherwise it stays in the
				// map to be deleted on a later sync.
				if (!image.isSynced() || ServerApi.deleteAttachment(profile, image.getServerId()) != null)
				{
					attachments.remove(key);
				}
				continue;
			}
			if (image.isSynced())
			{
				continue;
			}
			progress("R.string.sync_step_upload", image.getOriginalName());
			Exception error = null;
			MHUploadAttachmentResponse response = null;
			try
			{
				// When an attachment has no original name, its map key is sent as the file name.
				response = ServerApi.uploadAttachment(profile, survey.getServerID(), image.getQid(), image.isInternalFile(),
						image.getFilename(), image.getOriginalName() == null ? key : image.getOriginalName(), null, false);
			}
			catch (Exception e)
			{
				error = e;
			}
			if (response == null || response.getError() != null || response.getAttachmentId() == null)
			{
				// One failed attachment marks the whole upload as failed, but the loop still tries
				// the remaining attachments.
				ok = false;
				addError(profile, getString("R.string.sync_sync_faild") + " " + image.getOriginalName(),
						error != null ? error : new Exception(response == null ? null : String.valueOf(response.getError())));
				continue;
			}
			image.setServerId(response.getAttachmentId());
			image.setSynced(true);
		}
		// The map is saved even after failures, so the attachments that succeeded keep their
		// server ids and synced flag.
		store.saveAttachments(profile, survey, attachments);
		return ok;
	}

	/**
	 * Publishes the conflict and waits until VersionConflictDialog or SyncManager stores the chosen
	 * button id. The value is cleared before publishing and the wait loops, so neither an early nor
	 * a spurious wake-up is lost.
	 */
	private int askVersionConflict(Survey local, Survey remote)
	{
		Context context = MobiAuditBaseApplication.getAppContext();
		// The application context is the shared monitor: whatever stores the choice must call
		// notify on this same object.
		synchronized (context)
		{
			MobiAuditBaseApplication.setConflictChoice(null);
			publishProgress(new SyncProgress().setLocalSurvey(local).setRemoteSurvey(remote));
			while (MobiAuditBaseApplication.getConflictChoice() == null)
			{
				try
				{
					// wait releases the lock, so the UI thread can store the choice and call
					// notify.
					context.wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt returns the skip button, which the caller treats as neither
					// copy and leaves the survey as it is.
					return R.id.buttonSkip;
				}
			}
			return MobiAuditBaseApplication.getConflictChoice();
		}
	}

	/**
	 * Registers the device's push token once per profile; without Firebase set up there is none.
	 */
	private void registerPush(Profile profile)
	{
		// Registration is skipped when the profile already has a token, or when no Firebase app is
		// initialised.
		if (profile.getGCMRegistrationId() != null || FirebaseApp.getApps(MobiAuditBaseApplication.getAppContext()).isEmpty())
		{
			return;
		}
		try
		{
			// Tasks.await blocks this background thread until the instance id task completes.
			String token = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
			if (ServerApi.registerNotification(profile, token) != null)
			{
				// The token is stored only after the server answers; ProfileStore.save in
				// syncProfile then persists it.
				profile.setGCMRegistrationId(token);
			}
		}
		catch (Exception e)
		{
			// A registration failure is only logged, not added to the errors, so it is retried on
			// the next sync.
			AuditLog.log(profile.getId(), "0", "PUSH", "Registration failed: " + e);
		}
	}
}
