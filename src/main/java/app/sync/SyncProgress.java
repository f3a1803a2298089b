/*
 * Value holder for one sync progress report: two text lines, a profiles string, counters and, for
 * a version conflict, the local and remote survey. The setters return this, so a report can be
 * built in one chained expression. SyncManager treats any field left null as not reported.
 */
package app.sync;

import com.cylara.mobiaudit.dao.Survey;

public class SyncProgress
{
	/**
	 * Boxed so that null means no count was reported. The current and total counts are forwarded
	 * only as a pair, when both are set.
	 */
	Long currentProgress;

	String line1;

	String line2;

	String profiles;

	Survey remoteSurvey;

	Survey localSurvey;

	Long totalProgress;

	public SyncProgress()
	{

	}

	public SyncProgress(String profiles)
	{
		this.profiles = profiles;
	}

	public Long getCurrentProgress()
	{
		return currentProgress;
	}

	public String getLine1()
	{
		return line1;
	}

	public String getLine2()
	{
		return line2;
	}

	public String getProfiles()
	{
		return profiles;
	}

	public Survey getLocalSurvey()
	{
		return localSurvey;
	}

	public Survey getRemoteSurvey()
	{
		return remoteSurvey;
	}

	public Long getTotalProgress()
	{
		return totalProgress;
	}

	public SyncProgress setCurrentProgress(Long cur)
	{
		currentProgress = cur;
		return this;
	}

	public SyncProgress setLine1(String line1)
	{
		this.line1 = line1;
		return this;
	}

	public SyncProgress setLine2(String line2)
	{
		this.line2 = line2;
		return this;
	}

	public SyncProgress setProfiles(String profiles)
	{
		this.profiles = profiles;
		return this;
	}

	public SyncProgress setLocalSurvey(Survey surveyLocal)
	{
		this.localSurvey = surveyLocal;
		return this;
	}

	public SyncProgress setRemoteSurvey(Survey surveyRemote)
	{
		this.remoteSurvey = surveyRemote;
		return this;
	}

	public SyncProgress setTotalProgress(Long total)
	{
		totalProgress = total;
		return this;
	}
}
