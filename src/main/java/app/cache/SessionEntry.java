/*
 * Pairs a cookie store with a timestamp. Each entry starts with its own empty BasicCookieStore and
 * a package-private null timestamp, which CacheManager.isFresh treats as not fresh.
 */
package app.cache;

import java.util.Date;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class SessionEntry {

	// timestamp is used for session timeout detection
	Date timestamp;
	private CookieStore cookieStore;

	public SessionEntry() {
		cookieStore = new BasicCookieStore() ;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public Date getTimestamp() {
		return timestamp;
	}

}
