/*
 * Converts between Date values and the text formats used by storage and the device UI. The work is
 * done by shared static SimpleDateFormat instances. A formatter's time zone is mutable state, so
 * each UTC method sets it just before use; the default-zone formatters and the Android-locale
 * formatters are left as built. Parsers return null for null or empty input and for unparseable
 * text, logging the stack trace instead of throwing. The local formatters return an empty string
 * for a null Date. The short methods at the end only forward to the named ones.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.Context;

import com.cylara.mobiaudit.MobiAuditBaseApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    // ISO8601 string ending with Z means UTC timezone.
    
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat isoMillisFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat isoZuluFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Uses the same pattern as isoMillisFormat but is never given a time zone. As a result
     * parseIsoLenient reads text in the device's default zone, while parseIsoMillis reads the same
     * text as UTC.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat isoMillisParseFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat isoMillisUtcFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dateTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Uses the same pattern as dateTimeFormat but is pinned to Locale.US, so the digits in the
     * output follow US conventions whatever the device locale is.
     */
    private static final SimpleDateFormat usDateTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
    
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat usDateTimeAmPmFormat =
            new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a",Locale.US);
    
    /**
     * Uses default system timezone.
     */
    private static final SimpleDateFormat isoDateFormat =
            new SimpleDateFormat("yyyy-MM-dd",Locale.US);
    
    /**
     * Parsing "HH:mm" on its own gives that clock time on the epoch day, in the default zone.
     */
    private static final SimpleDateFormat timeOfDayFormat =
            new SimpleDateFormat("HH:mm",Locale.US);
    
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat isoMicroFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS",
                    new Locale("US"));

    private static final SimpleDateFormat microDateTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSS",
                    new Locale("US"));
    
    /**
     * Converts a database timestamp into standard format.
     * In particular, when the timestamp is null or "null", it returns 1900-01-01T00:00:00
     * and when it's not, it replaces the first space with T.
     * @param dbString
     * @return
     */
    public static String toIsoString(String dbString) {
    	// A string with no space comes back unchanged, and only the first of several spaces is
    	// replaced.
    	if(dbString == null || "null".equals(dbString)) {
    		return "1900-01-01T00:00:00";
    	} else {
    		return dbString.replaceFirst(" ", "T");
    	}
    }
    
    public static int daysBetween(Date d1,Date d2) {
        long ms1 = d1.getTime();
        long ms2 = d2.getTime();
        long ms_diff = ms1-ms2;
    	// Subtracts d2 from d1 and divides by 86,400,000 ms per day using integer division, which
    	// truncates toward zero. For example, 36 hours gives 1, minus 36 hours gives -1, and 23
    	// hours gives 0.
    	return (int)(ms_diff / (1000 * 60 * 60 * 24));
    }

    /**
     * Parse from a "yyyy-MM-dd HH:mm:ss" string.
     * Returns null if "" or null is passed in.
     * Uses UTC timezone.
     * @param dateTimeString
     * @return
     */
    public static Date parseDateTime(String dateTimeString) {
        if (dateTimeString==null || "".equals(dateTimeString)) {
            return null;
        }
        try {
            // dateTimeFormat is shared with formatDateTime, so the zone is set on every call
            // rather than once.
            dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // DateFormat.parse may stop before the end of the text, so any characters after the
            // seconds are ignored rather than rejected.
            return dateTimeFormat.parse(dateTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null if "" or null is passed in.
     * Uses UTC.
     * @param dateTimeString
     * @return
     */
    public static Date parseZuluDate(String dateTimeString) {
        if (dateTimeString==null || "".equals(dateTimeString)) {
            return null;
        }
        // The quoted 'Z' is matched as a literal letter and is not read as a zone, which is why
        // UTC is set explicitly.
        isoZuluFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return isoZuluFormat.parse(dateTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null if "" or null is passed in.
     * Uses UTC.
     * @param dateTimeString
     * @return
     */
    public static Date parseIsoMillis(String dateTimeString) {
        if (dateTimeString==null || "".equals(dateTimeString)) {
            return null;
        }
        isoMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A string that also ends in 'Z' still parses here, because parsing stops after the
            // milliseconds.
            return isoMillisFormat.parse(dateTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Parse from a string like HH:mm.
     * @param dateTimeString
     * @return
     */
    public static Date parseTime(String dateTimeString) {
        try {
            // There is no null or empty check here. Empty text fails to parse and gives null after
            // the stack trace is printed.
            return timeOfDayFormat.parse(dateTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Parses iso with milliseconds.
     * Returns null if "" or null is passed in.
     * Parses using the default timezone.
     * @param dateTimeString
     * @return Date parsed
     */
    public static Date parseIsoLenient(String dateTimeString) {
        if (dateTimeString==null || "".equals(dateTimeString)) {
            return null;
        }
        try {
            return isoMillisParseFormat.parse(dateTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    public static Date parseDateSlashed(String dateStr) {
        try {
            // Slashes are turned into dashes so that both "yyyy/MM/dd" and "yyyy-MM-dd" parse with
            // isoDateFormat, at midnight in the default zone.
            String dateStrDashes = dateStr.replace('/', '-');
            return isoDateFormat.parse(dateStrDashes);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Creates a "yyyy-MM-dd HH:mm:ss" string in UTC timezone.
     * @param d
     * @return 
     */
    public static String formatUsDateTime(Date d) {
        usDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return usDateTimeFormat.format(d);
    }
    /**
     * Creates a "yyyy-MM-dd HH:mm:ss" string in UTC timezone.
     * @param d
     * @return 
     */
    public static String formatDateTime(Date d) {
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateTimeFormat.format(d);
    }
    
    /**
     * Formats in system date format.
     * @param d
     * @return 
     */
    public static String formatLocalDate(Date d) {
        if (d!=null) {
            // The pattern comes from Android's user date setting, read through the application
            // context, so the output changes with device settings.
            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(MobiAuditBaseApplication.getAppContext());
            return df.format(d);
        } else {
            return "";
        }
    }

    /**
     * Formats in system date-time format.
     * @param d
     * @return
     */
    public static String formatLocalDateTime(Date d) {
        // Both formatters are fetched before the null check. The result is the date part and the
        // time part joined by one space.
        Context context = MobiAuditBaseApplication.getAppContext();
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);
        if (d!=null) {
            return df.format(d) + " " + tf.format(d);
        } else {
            return "";
        }
    }

    /**
     * Converts date to string in ISO format. UTC timezone.
     * @param d
     * @return
     */
    public static String formatIsoMillis(Date d) {
        // No 'Z' is appended, so the output carries no zone marker even though it is in UTC.
        // parseIsoMillis reads this form back.
        isoMillisUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return isoMillisUtcFormat.format(d);
    }
    
    /**
     * Formats in the system time format.
     * @param d
     * @return
     */
    public static String formatLocalTime(Date d) {
        java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(MobiAuditBaseApplication.getAppContext());
        if (d!=null) {
            return tf.format(d);
        } else {
            return "";
        }
    }

    public static Date parseDate(String dateStr) {
        return parseDateSlashed(dateStr);
    }

    public static String formatDate(Date d) {
        return formatLocalDate(d);
    }

    public static String formatTime(Date d) {
        return formatLocalTime(d);
    }

    /**
     * A Date is an instant, so formatting it with the device's date and time formats shows it in
     * the device's time zone.
     */
    public static String formatUtcAsLocal(Date d) {
        return formatLocalDateTime(d);
    }
}
