/*
 * Holds one PageCache for the whole process, created when the class loads. It treats a
 * SessionEntry as fresh only when the entry has a timestamp less than 1140000 ms old.
 */
package app.cache;

import java.util.Date;

public class CacheManager {

	private static final PageCache cache;

	static {
		cache = new PageCache();
	}

	public static PageCache getCache() {
		return cache;
	}

	// An entry is fresh for 19 minutes after its timestamp.
	public static boolean isFresh(SessionEntry entry,String remoteUrl) {
		return  ( entry.getTimestamp() != null 
				&& (new Date().getTime()) - entry.getTimestamp().getTime() < 1140000L);
	}

}
