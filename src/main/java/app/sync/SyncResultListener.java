/*
 * Callback through which sync progress reaches SyncManager.onSyncResult.
 */
package app.sync;

public interface SyncResultListener
{
	public void onResult(SyncProgress progress);
}
