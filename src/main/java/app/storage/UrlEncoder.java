/*
 * Stateless string helpers: percent-encoding and decoding, JSON string escaping and quoting, SQL
 * identifier quoting, a regex attribute lookup, locale number formatting, and encoding a URL into
 * a flat file name.
 */
package app.storage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** String encodings used for requests, files, JSON and SQL. */
public class UrlEncoder {

	/**
	 * UTF-8 percent-encoding for form fields and query strings. Spaces become %20 (not '+') so that
	 * JavaScript's unescape() reverses it too. null gives "".
	 */
	public static String encode(String s) {
		if (s == null) {
			return "";
		}
		try {
			// URLEncoder has already turned a literal '+' into %2B, so the replace affects only
			// spaces. For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this branch does not occur in practice.
			throw new IllegalStateException(e);
		}
	}

	/** The inverse of {@link #encode(String)}; null stays null. */
	public static String decode(String s) {
		if (s == null) {
			return null;
		}
		try {
			// URLDecoder also turns '+' into a space, and throws IllegalArgumentException on a
			// malformed escape such as "%zz".
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decodes encoded text read as bytes. */
	public static String decodeText(byte[] bytes) {
		return decode(new String(bytes, StandardCharsets.UTF_8));
	}

	/** Escapes the text for use inside a JSON string; null stays null. */
	public static String escapeJson(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				case '\b': out.append("\\b"); break;
				case '\f': out.append("\\f"); break;
				default:
					if (c < 0x20) {
						out.append(String.format(Locale.US, "\\u%04x", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		return out.toString();
	}

	/** Wraps escaped text in double quotes; null gives the JSON literal null. */
	public static String quoteJson(String escaped) {
		// The input must already be escaped; this method only adds the quotes.
		return escaped == null ? "null" : "\"" + escaped + "\"";
	}

	/** Quotes an SQL identifier whose inner quotes the caller has already doubled. */
	public static String quote(String identifier) {
		// No escaping is done here; the identifier is only wrapped in double quotes.
		return "\"" + identifier + "\"";
	}

	/** The value of the first attribute {@code name="…"} in the text, or null. */
	public static String getAttribute(String xml, String name) {
		if (xml == null) {
			return null;
		}
		// \b keeps "xstat=" from matching the name "stat", and the value may be in double or
		// single quotes. For example, name "stat" in <Response stat="ok"> gives ok.
		Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(xml);
		if (!m.find()) {
			return null;
		}
		// Group 2 holds a double-quoted value and group 3 a single-quoted one; only one of them is
		// set.
		return m.group(2) != null ? m.group(2) : m.group(3);
	}

	/** A number with two decimals in the user's locale, e.g. "12.5" as "12.50"; other text unchanged. */
	public static String formatAmount(String amount) {
		try {
			// The decimal separator follows the default locale; for example, 12.5 formats as 12,50
			// in a German locale.
			return String.format(Locale.getDefault(), "%.2f", Double.parseDouble(amount.trim()));
		} catch (NumberFormatException e) {
			return amount;
		}
	}

	/** A URL as one flat file name: '/' and ':' and every other unsafe character are encoded. */
	public static String toSafeFileName(String url) {
		return encode(url);
	}
}
