// Stand-in for the suite's date-time helpers.
package kd.sit.sitbp.common.util;

import java.util.Date;

/** Day truncation. */
public final class SITDateTimeUtils {

    private SITDateTimeUtils() {
    }

    /** The date at midnight of its day; null stays null. */
    public static Date getDayDate(Date date) {
        return date == null ? null : SitDateUtil.toDate(SitDateUtil.toLocal(date));
    }
}
