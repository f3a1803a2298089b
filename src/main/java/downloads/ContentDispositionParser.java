/*
 * Extracts a download's file name from a Content-Disposition header, preferring the encoded
 * filename* form and falling back to the plain one.
 */
package downloads;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentDispositionParser {
    /**
     * Group 1 is the charset before the first quote; group 2 is the encoded value after the
     * language tag, up to a semicolon or whitespace.
     */
    private static final Pattern EXTENDED = Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLAIN = Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);

    /** The file name a Content-Disposition header gives (RFC 6266, filename* first), or null. */
    public static String parseFileName(String url, String contentDisposition, String mimeType) {
        if (contentDisposition == null) {
            return null;
        }
        Matcher m = EXTENDED.matcher(contentDisposition);
        if (m.find()) {
            try {
                // Plus signs are turned into %2B first, because URLDecoder would otherwise decode
                // them as spaces, and an empty charset means UTF-8; UTF-8''na%C3%AFve+1.txt gives
                // naïve+1.txt.
                return URLDecoder.decode(m.group(2).replace("+", "%2B"), m.group(1).isEmpty() ? "UTF-8" : m.group(1));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // fall back to the plain parameter
            }
        }
        m = PLAIN.matcher(contentDisposition);
        if (m.find()) {
            // Group 2 is a quoted value without its quotes and group 3 an unquoted token, so
            // filename="a b.pdf" gives a b.pdf.
            return m.group(2) != null ? m.group(2) : m.group(3);
        }
        return null;
    }
}
