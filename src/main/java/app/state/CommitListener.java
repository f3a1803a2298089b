package app.state;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;


class CommitListener<T> implements Continuation<T, Task<T>> {
	final TransitionCall<T> transition;

	CommitListener(TransitionCall<T> transition) {
		this.transition = transition;
	}

	@Override
	public Task<T> then(Task<T> task) {
		// Downgrades always commit the target level. Upgrades commit it only when task.isSuccessful() holds.
		if (task.isSuccessful() || transition.downgrade) {
			transition.stateMachine.current = transition.target;
		}
		return task;
	}
}
