package com.cylara.mobiaudit.quotas;

import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.model.InboxManager;

import java.util.HashMap;

/**
 * Keeps one QuotaDatabaseHelper per profile id for the life of the process.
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
	 * The database password is looked up only when a helper is first created for a profile id.
	 */
	public QuotaDatabaseHelper getOrCreate(String profileId) {
		QuotaDatabaseHelper qh = cache.get(profileId);
		if ( qh == null){
			String password = InboxManager.getInstance().getDbPassResources(profileId);
			qh = new QuotaDatabaseHelper(MobiAuditBaseApplication.getAppContext(), profileId, password);
			cache.put(profileId, qh);
		}
		return qh;
	}	
	
}
