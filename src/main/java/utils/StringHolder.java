/*
 * A mutable box whose public field a called method sets in order to return a second string.
 */
package utils;

/** A String a method hands back through its argument. */
public class StringHolder {
    public String value;
}
