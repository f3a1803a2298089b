/*
 * Only leading and trailing whitespace is removed, so " A 1 " becomes "A 1".
 */
package identifiers;

public class IdNormalizer {

    /** A location id as the server expects it: trimmed, "" for null. */
    public static String normalize(String id) {
        return id == null ? "" : id.trim();
    }
}
