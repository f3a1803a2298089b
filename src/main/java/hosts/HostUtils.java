/*
 * Compares host names case-insensitively. Null on either side is never a match, so two nulls are
 * unequal too.
 */
package hosts;

public class HostUtils {

    /** Whether two host names are the same, ignoring case; null matches nothing. */
    public static boolean isSameHost(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }
}
