/*
 * Maps string keys to SessionEntry objects in a HashMap and creates an entry on first lookup.
 * invalidate stores null under the key instead of removing it, so the next getOrCreate builds a
 * fresh entry.
 */
package app.cache;

import java.util.HashMap;

public class PageCache {

	private HashMap<String,SessionEntry> entries;

	public PageCache() {
		entries = new HashMap<>();
	}

	private void store(String key,SessionEntry entry) {
		entries.put(key,entry);
	}

	public void invalidate(String key) {
		store(key,null);
	}

	public SessionEntry getOrCreate(String key) {
		SessionEntry entry = entries.get(key);
		if(entry == null) {
			entry = new SessionEntry();
			store(key,entry);
		}
		return entry;
	}

}
