/*
 * Performs one queued transition step. When it runs, it checks that the machine is still at the
 * expected starting level. If not, it logs the mismatch and returns a cancelled task without
 * running the action. Otherwise it runs the action and chains CommitListener on the executor
 * configured for this label, which sets the new current level.
 */
package app.state;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;


class TransitionCall<T> implements Callable<Task<T>> {
	final StateMachine stateMachine;
	final ActivationLevel expected;
	final String label;
	final ActivationLevel target;
	final Callable<Task<T>> action;
	final boolean downgrade;

	TransitionCall(StateMachine stateMachine, ActivationLevel expected, String label, ActivationLevel target, Callable<Task<T>> action, boolean downgrade) {
		this.stateMachine = stateMachine;
		this.expected = expected;
		this.label = label;
		this.target = target;
		this.action = action;
		this.downgrade = downgrade;
	}

	@Override
	public Task<T> call() throws Exception {
		if (stateMachine.getCurrent() != expected) {
			BaseStateMachine.LOG.log(label.toUpperCase(), "- State mismatch, aborting. current:", stateMachine.getCurrent(), "from:", expected, "to:", target);
			return Tasks.forCanceled();
		} else {
			Executor executor = stateMachine.config.find(label).executor();
			// Continuing with CommitListener means the level is set only after the action's own
			// task has finished.
			return action.call().continueWithTask(executor, new CommitListener<T>(this));
		}
	}
}
