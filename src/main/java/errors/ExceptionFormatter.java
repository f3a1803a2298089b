/*
 * Gives two text forms of a throwable: a compact cause chain or the full printed stack trace.
 */
package errors;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Turns exceptions into text for logs, dialogs and JS callbacks. */
public class ExceptionFormatter {

    /** One line per throwable of the cause chain, e.g. "java.io.IOException: disk full". */
    public static String format(Throwable e) {
        if (e == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder(e.toString());
        // The cause != e check ends the loop when a cause repeats the throwable just appended; an
        // IOException wrapping an EOFException gives its own line followed by "Caused by:
        // java.io.EOFException".
        for (Throwable cause = e.getCause(); cause != null && cause != e; cause = cause.getCause()) {
            text.append("\nCaused by: ").append(cause.toString());
            e = cause;
        }
        return text.toString();
    }

    /** The full stack trace as printed by {@link Throwable#printStackTrace()}. */
    public static String toStackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
