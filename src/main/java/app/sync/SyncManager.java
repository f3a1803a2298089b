/*
 * Process-wide singleton that starts background sync runs and relays their results to whichever
 * screen is attached. start launches a SyncTask on the thread pool and routes its progress and
 * finish callbacks to onSyncResult and onSyncFinished. Progress goes out as a package-scoped
 * broadcast and is also merged into a cached SyncProgress, so rebroadcast and buildProgressIntent
 * can replay it. A report that carries a local survey is a version conflict. It is settled either
 * through VersionConflictDialog or by an automatic skip, and both paths store the choice on the
 * application object and notify waiters on the application context.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentManager;

import app.i18n.LocalizationManager;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.LockScreen;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.sync.dao.StartSurveyCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SyncManager
{
	private static SyncManager instance;

	/**
	 * If this is true when a run finishes, onSyncFinished starts another run. start clears it, so
	 * only a request made while a run is active has an effect.
	 */
	public boolean autoSync;

	/**
	 * The same map instance is passed to each SyncTask, so the task fills it while this class
	 * reads it, reports it and clears it.
	 */
	public HashMap<String, ArrayList<ErrorItem>> errors;

	public boolean errorsReported;

	public boolean finished;

	private MobiAudit audit;

	private SyncFlag flag;

	public boolean manual;

	public String currentUser;

	/**
	 * Server ids gathered by addServerId and passed to each new SyncTask.
	 */
	private HashSet<String> serverIds;

	public String lastMessage;

	private StartSurveyCommand pendingSurvey;

	private LockScreen lockScreen;

	public boolean syncing;

	public boolean wasSkipped;

	private SyncTask syncTask;

	public int attempts;

	/**
	 * Last merged progress. broadcastProgress updates it, and rebroadcast and buildProgressIntent
	 * replay it.
	 */
	private SyncProgress progress;

	private String getString(String key)
	{
		return LocalizationManager.getInstance().getStringOrFallback(key);
	}

	private void onSyncResult(SyncProgress syncProgress)
	{
		// A non-null local survey marks the report as a version conflict, not a progress update.
		if (syncProgress.getLocalSurvey() != null)
		{
			// The conflict dialog needs a host screen. The lock screen always gets one, while the
			// main screen gets one only for runs that are not manual.
			if (this.lockScreen != null || (this.audit != null && !manual))
			{
				FragmentManager fm = lockScreen == null ? audit.getSupportFragmentManager() : lockScreen.getSupportFragmentManager();
				VersionConflictDialog conflictDialog = VersionConflictDialog.newInstance(syncProgress.getLocalSurvey(), syncProgress.getRemoteSurvey());
				// The lock screen does not offer Skip, so the user must pick a version there.
				if (lockScreen != null)
				{
					conflictDialog.hideSkipButton();
				}
				conflictDialog.show(fm, "VersionConflictDialog");
			}
			else
			{
				// no version conflict dialog is shown: the survey is skipped
                if(manual){
                    wasSkipped = true;
                }			
                {
				// Stores Skip as the choice under the application context's monitor and wakes any
				// thread waiting on that monitor. Whoever is waiting for a conflict answer then
				// goes on without a dialog.
				Context context = MobiAuditBaseApplication.getAppContext();
				synchronized (context)
				{
					MobiAuditBaseApplication.setConflictChoice(R.id.buttonSkip);
					context.notifyAll();
				}
			}
				
			}
		}
		
		else
		{
			broadcastProgress(syncProgress);
		}
	}

	private void onSyncFinished()
	{
		InboxModel.getInstance().loadSurveys();

		// Cleared before the possible restart below; otherwise start would still see a run in
		// progress and would only rebroadcast.
		syncing = false;

		if (lockScreen != null)
		{
			// On the lock screen, errors are shown instead of finishing, so the lock screen stays
			// open after a failed sync.
			if (errors.size() > 0)
			{
				reportErrors();
			}
			else
			{
				lockScreen.finishAfterSync();
			}
		}

		if (autoSync)
		{
			start(true);
			AuditLog.discardLog("AUTO SYNC", "Auto Sync Started");
		}
		else
		{
			if (audit != null)
			{
				// Read and cleared before resumeAfterSync, so the command is taken only once and
				// is started after the main screen has resumed.
				StartSurveyCommand pending = pendingSurvey;
				pendingSurvey = null;

				audit.resumeAfterSync();

				if (pending != null)
				{
					audit.startSurvey(pending);
				}
			}
		}
	}

	public SyncManager()
	{
		autoSync = false;
		errors = new HashMap<String, ArrayList<ErrorItem>>();

		lastMessage = null;

		currentUser = null;

		attempts = 0;

		manual = false;

		syncing = false;

		wasSkipped = false;

		progress = new SyncProgress();

		serverIds = new HashSet<String>();
	}

	public static void reset()
	{
		// Detaches the activity and drops the singleton. The next getInstance builds a fresh
		// manager with an empty error map and an empty set of server ids.
		instance.setAudit(null);
		instance = null;
	}

	public void addServerId(Survey survey)
	{
		serverIds.add(survey.getServerID());
	}

	@SuppressLint("NewApi")
	public void start(boolean isManual)
	{
		// Stored even when a run is already active, which changes how a later conflict in that run
		// is handled.
		this.manual = isManual;

		// A second start during a run only replays the cached progress; it does not begin a new
		// run.
		if (syncing)
		{
			rebroadcast();
			return;
		}

		syncing = true;
		autoSync = false;
		errors.clear();
		errorsReported = false;

		syncTask = new SyncTask(MobiAuditBaseApplication.isTourShown(), serverIds, errors);

		// Each run gets a new flag, and the field keeps the latest one.
		syncTask.setSyncThrottle(flag = new SyncFlag());

		syncTask.setProgressListener(new SyncResultListener()
		{
			@Override
			public void onResult(SyncProgress result)
			{
				onSyncResult(result);
			}
		});

		syncTask.setSyncListener(new SyncListener()
		{
			@Override
			public void onFinished()
			{
				onSyncFinished();
			}
		});

		// Reset before execution so the callbacks of this run see fresh values.
		wasSkipped = false;
		finished = false;

		// Runs on the shared thread pool rather than through AsyncTask's default serial executor.
		syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	public MobiAudit getAudit()
	{
		return audit;
	}

	public StartSurveyCommand getPendingSurvey()
	{
		return pendingSurvey;
	}

	public String getCurrentUser()
	{
		return currentUser;
	}

	public static SyncManager getInstance()
	{
		if (instance == null)
			instance = new SyncManager();
		return instance;
	}

	/**
	 * Builds the same extras as broadcastProgress from the cached state, but returns the intent
	 * unsent and without a target package.
	 */
	public Intent buildProgressIntent()
	{
		Intent intent = new Intent();

		if (progress.getProfiles() != null)
		{
			intent.putExtra(SyncProgressDialog.BROADCAST_SYNC_PROFILES, progress.getProfiles());
		}

		if (progress.getLine1() != null)
		{
			intent.putExtra(SyncProgressDialog.BROADCAST_SYNC_LINE1, progress.getLine1());
		}

		if (progress.getLine2() != null)
		{
			intent.putExtra(SyncProgressDialog.BROADCAST_SYNC_LINE2, progress.getLine2());
		}

		if (progress.getCurrentProgress() != null && progress.getTotalProgress() != null)
		{
			intent.putExtra(SyncProgressDialog.BROADCAST_SYNC_CURRENT_PROGRESS, progress.getCurrentProgress().intValue());
			intent.putExtra(SyncProgressDialog.BROADCAST_SYNC_TOTAL_PROGRESS, progress.getTotalProgress().intValue());
		}

		intent.setAction(SyncProgressDialog.BROADCAST_SYNC_INTENT_ACTION);

		return intent;
	}

	public void rebroadcast()
	{
		broadcastProgress(progress);
	}

	/**
	 * Each non-null field goes into the intent and into the cache. A report that carries only
	 * line2 therefore updates just that line on screen and in the cache. The counters are
	 * forwarded only when current and total are both set.
	 */
	private void broadcastProgress(SyncProgress syncProgress)
	{
		Intent intent = new Intent();

		if (syncProgress.getProfiles() != null)
		{
			intent.putExtra(SyncProgressDialog.BROADCAST_SYNC_PROFILES, syncProgress.getProfiles());
			progress.setProfiles(syncProgress.getProfiles());
		}

		if (syncProgress.getLine1() != null)
		{
			intent.putExtra(SyncProgressDialog.BROADCAST_SYNC_LINE1, syncProgress.getLine1());
			progress.setLine1(syncProgress.getLine1());
		}

		if (syncProgress.getLine2() != null)
		{
			intent.putExtra(SyncProgressDialog.BROADCAST_SYNC_LINE2, syncProgress.getLine2());
			progress.setLine2(syncProgress.getLine2());
		}

		if (syncProgress.getCurrentProgress() != null && syncProgress.getTotalProgress() != null)
		{
			intent.putExtra(SyncProgressDialog.BROADCAST_SYNC_CURRENT_PROGRESS, syncProgress.getCurrentProgress().intValue());
			intent.putExtra(SyncProgressDialog.BROADCAST_SYNC_TOTAL_PROGRESS, syncProgress.getTotalProgress().intValue());
			progress.setCurrentProgress(syncProgress.getCurrentProgress());
			progress.setTotalProgress(syncProgress.getTotalProgress());
		}

		intent.setAction(SyncProgressDialog.BROADCAST_SYNC_INTENT_ACTION);
		// The broadcast is limited to this app's package, matching the receiver in
		// SyncProgressDialog, which is not exported.
		intent.setPackage(MobiAuditBaseApplication.getAppContext().getPackageName());

		MobiAuditBaseApplication.getAppContext().sendBroadcast(intent);
	}

	public void setAudit(MobiAudit audit)
	{
		this.audit = audit;
	}

	public void setLockScreen(LockScreen lockScreen)
	{
		this.lockScreen = lockScreen;
	}

	public void setPendingSurvey(StartSurveyCommand pendingSurvey)
	{
		this.pendingSurvey = pendingSurvey;
	}

	public void setCurrentUser(String currentUser)
	{
		this.currentUser = currentUser;
	}

	private void reportErrors()
	{
		errorsReported = true;

		// Each screen receives its own shallow clone, because the map is cleared right after.
		if (audit != null)
		{
			// copy errors before pass them to the activity, after that we clear
			// the list errors
			audit.showSyncErrors(getString("R.string.sync_errors"), (HashMap<String, ArrayList<ErrorItem>>) errors.clone());
		}

		if (lockScreen != null)
		{
			lockScreen.showSyncErrors((HashMap<String, ArrayList<ErrorItem>>) errors.clone());
		}

		// Cleared after copying, so the next report starts empty. errorsReported stays true until
		// the next start.
		errors.clear();
	}
}
