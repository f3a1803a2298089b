/*
 * Mutable holder with a single public Integer field, which is null until a method sets it.
 */
package app.storage;

/** An Integer a method hands back through its argument. */
public class HigherLevelHolder {
	public Integer value;
}
