package app.state;

import r2.a_2;
import r2.i_2;

class CommitListener<T> implements a_2<T, i_2<T>> {
	final TransitionCall<T> transition;

	CommitListener(TransitionCall<T> transition) {
		this.transition = transition;
	}

	@Override
	public i_2<T> a(i_2<T> task) {
		// Downgrades always commit the target level. Upgrades commit it only when task.n() holds.
		if (task.n() || transition.downgrade) {
			transition.stateMachine.current = transition.target;
		}
		return task;
	}
}
