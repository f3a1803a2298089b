/*
 * Holds a single executor; find ignores the label and returns this same config, so every label
 * runs on that one executor.
 */
package app.state;

import java.util.concurrent.Executor;

/** Where the state machine runs the jobs of each label. */
public class Config {
	private final Executor executor;

	public Config(Executor executor) {
		this.executor = executor;
	}

	public Config find(String label) {
		return this;
	}

	public Executor executor() {
		return executor;
	}
}
