package app.util;

import java.util.Calendar;
import java.util.Date;

public class DateTruncator {

    /** The date with every Calendar field below {@code field} (e.g. Calendar.DATE) cleared, in local time. */
    public static Date truncate(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int[] fields = {Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DATE, Calendar.MONTH};
        for (int f : fields) {
            if (f == field) {
                break;
            }
            calendar.set(f, f == Calendar.DATE ? 1 : 0);
        }
        return calendar.getTime();
    }
}
