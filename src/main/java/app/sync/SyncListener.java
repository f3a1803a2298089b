/*
 * Single callback, which SyncTask calls from onPostExecute once every profile has been processed.
 */
package app.sync;

/**
 * Told once when a sync task has ended.
 */
public interface SyncListener
{
	public void onFinished();
}
