/*
 * Joins strings with a separator placed only between items.
 */
package util;

import java.util.Collection;

/** Joins strings with a separator. */
public class StringUtils {

    public static String joinWithChar(Collection<String> parts, char separator) {
        return joinWithString(parts, String.valueOf(separator));
    }

    /**
     * The first flag keeps the separator out of both ends. For example, [a, b, c] with ", " gives
     * "a, b, c". An empty collection gives "", and a null part is written as null.
     */
    public static String joinWithString(Collection<String> parts, String separator) {
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (String part : parts) {
            if (!first) {
                out.append(separator);
            }
            out.append(part);
            first = false;
        }
        return out.toString();
    }
}
