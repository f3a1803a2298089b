/*
 * Capitalises the first character in the default locale. For example, "store visit" becomes "Store
 * visit".
 */
package text;

import java.util.Locale;

public class LocaleTextUtil {

    /** The text with its first letter upper-cased in the current locale, as a title. */
    public static String format(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }
}
