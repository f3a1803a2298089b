/*
 * Ordered activation levels, from OFF up to PREVIEW, compared by numeric rank.
 */
package app.state;

public enum ActivationLevel {
	OFF(0), ENGINE(1), BIND(2), PREVIEW(3);

	private int level;

	ActivationLevel(int level) {
		this.level = level;
	}

	public boolean isAtLeast(ActivationLevel other) {
		return level >= other.level;
	}
}
