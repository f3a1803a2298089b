package com.cylara.mobiaudit.quotas;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.model.InboxManager;

import java.util.HashMap;

/**
 * Keeps one QuotaDatabaseHelper per survey id for the life of the process.
 */
public class QuotasCache {

	private static QuotasCache instance;
	
	/**
	 * Created lazily on first call, without locking.
	 */
	public static QuotasCache getInstance(){
		if ( instance == null ){
			instance = new QuotasCache();
		}
		return instance;
	}
	
	HashMap<String, QuotaDatabaseHelper> cache = new HashMap<String, QuotaDatabaseHelper>();
	
	private QuotasCache(){
		
	}

	/**
	 * The database password is looked up only when a helper is first created for a survey id.
	 */
	public QuotaDatabaseHelper getOrCreate(String surveyID) {
		QuotaDatabaseHelper qh = cache.get(surveyID);
		if ( qh == null){
			String passRes2 = InboxManager.getInstance().getDbPassResources(surveyID);
			qh = new QuotaDatabaseHelper(MobiAuditBaseApplication.getAppContext(), surveyID, passRes2);
			cache.put(surveyID, qh);
		}
		return qh;
	}	
	
}
