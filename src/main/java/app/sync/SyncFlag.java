/*
 * Holds the running flag that SyncManager.start hands to each new task as its throttle.
 */
package app.sync;

public class SyncFlag
{
	private boolean running = false;

	public boolean getRunning()
	{
		return running;
	}
}
