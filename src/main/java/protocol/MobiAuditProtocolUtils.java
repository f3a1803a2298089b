/*
 * Escapes text one character at a time. Null becomes the empty string.
 */
package protocol;

public class MobiAuditProtocolUtils {

    /** Escapes text for use inside a single- or double-quoted JavaScript string. */
    public static String escapeJs(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // Each input character is handled once, so a backslash added here is never escaped
                // again. For example, it's becomes it\'s, and a line break becomes a backslash
                // followed by n.
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                // JavaScript also treats these two characters as line breaks, so they are escaped
                // like newlines. Tabs and other control characters pass through unchanged.
                case '\u2028': out.append("\\u2028"); break;
                case '\u2029': out.append("\\u2029"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
