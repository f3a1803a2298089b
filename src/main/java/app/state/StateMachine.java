/*
 * Tracks the activation level and serializes level changes through the queue of its base class.
 * transition labels each change as an upgrade or a downgrade, enqueues a TransitionCall, and
 * records the target as pending. CommitListener later updates current. runWhenState and
 * runWhenStateDelayed queue actions that run only if the level at run time is high enough.
 */
package app.state;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;


public class StateMachine extends BaseStateMachine {
	ActivationLevel current = ActivationLevel.OFF;
	private ActivationLevel pending = current;
	private int transitionCount = 0;

	public StateMachine(Config config) {
		super(config);
	}

	public ActivationLevel getCurrent() {
		return current;
	}

	public ActivationLevel getPending() {
		return pending;
	}

	public boolean hasPendingTransition() {
		synchronized (lock) {
			for (Entry entry : entries) {
				// Transition entries are recognized by the arrow that transition puts in their
				// label.
				if ((entry.label.contains(" >> ") || entry.label.contains(" << ")) && !entry.handle.getTask().isComplete()) {
					return true;
				}
			}
			return false;
		}
	}

	public <T> Task<T> transition(ActivationLevel from, ActivationLevel to, boolean queued, Callable<Task<T>> action) {
		// The counter lets only the latest transition reset pending: if A and then B are started
		// and A finishes first, pending stays at B's target.
		final int id = ++transitionCount;
		pending = to;
		// Equal levels count as an upgrade, so ENGINE to ENGINE gives the label ENGINE >> ENGINE.
		boolean downgrade = !(to.isAtLeast(from));
		String label = from.name() + (downgrade ? " << " : " >> ") + to.name();
		Task<T> promise = enqueue(label, queued, new TransitionCall<T>(this, from, label, to, action, downgrade));
		return promise.addOnCompleteListener(new OnCompleteListener<T>() {
			@Override
			public void onComplete(Task<T> task) {
				if (id == transitionCount) {
					pending = current;
				}
			}
		});
	}

	public Task<Void> runWhenState(String name, final ActivationLevel level, final Runnable action) {
		return submit(name, true, new Runnable() {
			@Override
			public void run() {
				// The level is checked when the action runs, not when it is queued.
				if (getCurrent().isAtLeast(level)) {
					action.run();
				}
			}
		});
	}

	public void runWhenStateDelayed(String name, final ActivationLevel level, long delay, final Runnable action) {
		submitDelayed(name, true, delay, new Runnable() {
			@Override
			public void run() {
				if (getCurrent().isAtLeast(level)) {
					action.run();
				}
			}
		});
	}

}
