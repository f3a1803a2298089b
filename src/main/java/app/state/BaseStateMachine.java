/*
 * Serializes or starts labelled asynchronous jobs, each bound to a TaskCompletionSource that the
 * caller receives at once. The entries deque, guarded by lock, holds every job that has not yet
 * finished. A queued job chains onto the last entry's task, while an unqueued job starts
 * immediately. Each job runs on the executor that Config returns for its label. When a job ends,
 * its entry is removed and its result, exception or cancellation is forwarded to the handle.
 */
package app.state;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;

/** Runs labelled jobs one after another (queued) or at once, each completing a task. */
public class BaseStateMachine {
	static final Logger LOG = new Logger();
	final Config config;
	protected final Object lock = new Object();
	protected final ArrayDeque<Entry> entries = new ArrayDeque<>();

	public BaseStateMachine(Config config) {
		this.config = config;
	}

	protected <T> Task<T> enqueue(final String label, boolean queued, final Callable<Task<T>> action) {
		final TaskCompletionSource<T> handle = new TaskCompletionSource<>();
		final Entry entry = new Entry(label, handle);
		Task<Void> previous;
		synchronized (lock) {
			// A queued job waits for the most recently added entry, queued or not. continueWith
			// discards that entry's outcome, so a failed predecessor still lets this job run. With
			// an empty deque the job starts at once.
			previous = queued && !entries.isEmpty() ? entries.peekLast().handle.getTask().continueWith(task -> (Void) null) : Tasks.forResult((Void) null);
			// Unqueued jobs are added too, so later queued jobs also wait behind them.
			entries.add(entry);
		}
		previous.continueWithTask(config.find(label).executor(), new Continuation<Void, Task<T>>() {
			@Override
			public Task<T> then(Task<Void> ignored) throws Exception {
				return action.call();
			}
		}).addOnCompleteListener(config.find(label).executor(), task -> {
			// The entry is removed before the handle completes, so anything chained on the handle
			// sees a deque without this job.
			synchronized (lock) {
				entries.remove(entry);
			}
			if (task.isSuccessful()) {
				handle.trySetResult(task.getResult());
			} else if (task.getException() != null) {
				handle.trySetException(task.getException());
			} else {
				// A task that ended with neither a result nor an exception was cancelled; this is
				// reported as a CancellationException carrying the label.
				handle.trySetException(new java.util.concurrent.CancellationException(label));
			}
		});
		return handle.getTask();
	}

	protected Task<Void> submit(String label, boolean queued, final Runnable action) {
		return enqueue(label, queued, () -> {
			action.run();
			// Adapts the Runnable to the Callable shape that enqueue expects, completing with a
			// null result.
			return Tasks.forResult(null);
		});
	}

	protected void submitDelayed(final String label, final boolean queued, long delay, final Runnable action) {
		// The job is only enqueued when the delay has passed, so its place in the queue is decided
		// then, not at the time of this call.
		new Handler(Looper.getMainLooper()).postDelayed(() -> submit(label, queued, action), delay);
	}

	static class Entry {
		final String label;
		final TaskCompletionSource<?> handle;

		Entry(String label, TaskCompletionSource<?> handle) {
			this.label = label;
			this.handle = handle;
		}
	}

	static class Logger {
		void log(Object... parts) {
			android.util.Log.i("StateMachine", TextUtils.join(" ", parts));
		}
	}
}
