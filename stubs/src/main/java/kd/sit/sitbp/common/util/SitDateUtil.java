// Stand-in for the suite's date helpers.
package kd.sit.sitbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/** Month bounds and range overlap. */
public final class SitDateUtil {

    private SitDateUtil() {
    }

    /** The first day of the date's month, at midnight. */
    public static Date firstDayOfMonth(Date date) {
        return toDate(toLocal(date).withDayOfMonth(1));
    }

    /** The last day of the date's month, at midnight. */
    public static Date lastDateOfMonth(Date date) {
        LocalDate day = toLocal(date);
        return toDate(day.withDayOfMonth(day.lengthOfMonth()));
    }

    /** True when [start1, end1] and [start2, end2] share an instant, ends included; a null bound is open. */
    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        return !after(start1, end2) && !after(start2, end1);
    }

    private static boolean after(Date start, Date end) {
        return start != null && end != null && start.after(end);
    }

    static LocalDate toLocal(Date date) {
        return java.time.Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
