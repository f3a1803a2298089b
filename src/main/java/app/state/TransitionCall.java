package app.state;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import r2.i_2;
import r2.l_2;

class TransitionCall<T> implements Callable<i_2<T>> {
	final StateMachine stateMachine;
	final ActivationLevel expected;
	final String label;
	final ActivationLevel target;
	final Callable<i_2<T>> action;
	final boolean downgrade;

	TransitionCall(StateMachine stateMachine, ActivationLevel expected, String label, ActivationLevel target, Callable<i_2<T>> action, boolean downgrade) {
		this.stateMachine = stateMachine;
		this.expected = expected;
		this.label = label;
		this.target = target;
		this.action = action;
		this.downgrade = downgrade;
	}

	@Override
	public i_2<T> call() throws Exception {
		// The transition applies only from the level it was requested from. The state may have
		// changed while it was queued.
		if (stateMachine.getCurrent() != expected) {
			BaseStateMachine.LOG.log(label.toUpperCase(), "- State mismatch, aborting. current:", stateMachine.getCurrent(), "from:", expected, "to:", target);
			return l_2.e();
		} else {
			// The executor is looked up by the full transition label, e.g. "OFF >> ENGINE".
			Executor executor = stateMachine.config.find(label).executor();
			return action.call().h(executor, new CommitListener<T>(this));
		}
	}
}
