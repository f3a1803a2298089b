/*
 * Gson deserializer that tries each UTC pattern in turn and falls back to the default date-time
 * format in US locale. A new SimpleDateFormat is built for every attempt, so no formatter instance
 * is shared between calls or threads. If nothing parses, a JsonParseException is thrown.
 */
package app.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the server's UTC date strings ("2020-01-31T10:00:00", with optional milliseconds and 'Z', or
 * "2020-01-31 10:00:00", or a day), and the format a plain Gson writes dates in, so that inbox files
 * written with plain Gson read back.
 */
public class DateAdapter implements JsonDeserializer<Date> {
    /**
     * Patterns are tried from the most specific to the least. The full-length check in deserialize
     * decides which pattern wins, so a shorter pattern cannot claim a longer string.
     */
    private static final String[] UTC_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String text = json.getAsString().trim();
        for (String pattern : UTC_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // A pattern counts only if it consumes the whole text. For example, "yyyy-MM-dd"
            // parses "2020-01-31 10:00:00" but stops at index 10 of 19, so it is rejected and the
            // next pattern is tried.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        // Unlike the patterns above, this fallback parses in the device's default time zone rather
        // than in UTC.
        try {
            // what new Gson() writes
            return DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US).parse(text);
        } catch (ParseException e) {
            // Gson passes this exception on to whoever called fromJson.
            throw new JsonParseException("Unreadable date: " + text, e);
        }
    }
}
