/*
 * Checks AccCycleDateHelper.setCycleDate and AccCycleDateHelper.getBsedStrategyDate. setCycleDate
 * fills the cycle start and end of an AccumulatorInfo from its period type, start month and start
 * day around a base date. getBsedStrategyDate picks one of two dates by a strategy code. Cycles
 * are compared as text to the millisecond, so each cycle must end exactly one millisecond before
 * the next one starts.
 */
package kd.sit.sitcs.business.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.sit.sitbp.common.entity.accumulator.AccumulatorInfo;

class AccCycleDateHelperTest {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Builds the accumulator, sets its fields, then runs setCycleDate on it. The fixed start date
     * is what the never-reset case returns as its cycle start.
     */
    private static AccumulatorInfo accumulator(String periodType, String startMonth, int startDay, String baseDate) throws Exception {
        AccumulatorInfo info = new AccumulatorInfo();
        info.setPeriodType(periodType);
        info.setStartMonth(startMonth);
        info.setStartDay(startDay);
        info.setStartDate(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-01"));
        AccCycleDateHelper.setCycleDate(info, new SimpleDateFormat("yyyy-MM-dd").parse(baseDate));
        return info;
    }

    private static String cycle(String periodType, String startMonth, int startDay, String baseDate) throws Exception {
        AccumulatorInfo info = accumulator(periodType, startMonth, startDay, baseDate);
        // Parsing and formatting both use the default time zone, so the compared text does not
        // depend on where the test runs.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT);
        return format.format(info.getCycleStartDate()) + " ~ " + format.format(info.getCycleEndDate());
    }

    /**
     * Yearly with start month 4 day 15 and a base in month 2: this year's start is still ahead, so
     * the cycle begins a year earlier and ends on month 4 day 14. Monthly with start day 31 and a
     * base on day 30 of month 4: the start is clamped to day 30, and the cycle ends on month 5 day
     * 30, the day before the next start on day 31.
     */
    @Test
    void cyclesCoverTheBaseDateAndEndTheDayBeforeTheNextStart() throws Exception {
        // yearly, the start of this year's cycle lies after the base date
        assertEquals("2025-04-15 00:00:00.000 ~ 2026-04-14 23:59:59.999", cycle("1", "4", 15, "2026-02-10"));
        // quarterly, base month after and before the start month
        assertEquals("2026-04-01 00:00:00.000 ~ 2026-06-30 23:59:59.999", cycle("2", "1", 1, "2026-05-20"));
        // Quarterly from month 11: quarters begin in months 11, 2, 5 and 8. A base in month 1
        // therefore falls in the quarter that began in month 11 of the previous year and ends on
        // the last day of month 1.
        assertEquals("2025-11-01 00:00:00.000 ~ 2026-01-31 23:59:59.999", cycle("2", "11", 1, "2026-01-10"));
        // monthly, a start day past the month's length is clamped
        assertEquals("2026-04-30 00:00:00.000 ~ 2026-05-30 23:59:59.999", cycle("3", "1", 31, "2026-04-30"));
        // never reset: from the accumulator's own start date
        AccumulatorInfo never = accumulator("4", "1", 1, "2026-02-10");
        // Never reset: the cycle starts at the accumulator's own start date and ends at a fixed
        // end date far in the future.
        assertEquals("2020-01-01 2199-12-31", new SimpleDateFormat("yyyy-MM-dd").format(never.getCycleStartDate()) + " "
                + new SimpleDateFormat("yyyy-MM-dd").format(never.getCycleEndDate()));
    }

    @Test
    void bsedStrategyPicksPeriodEndOnlyForTwo() {
        // Strategy "2" gives the end date and "1" the start date. Other codes are not checked
        // here.
        Date start = new Date(1000L);
        Date end = new Date(2000L);
        assertEquals(end, AccCycleDateHelper.getBsedStrategyDate("2", start, end));
        assertEquals(start, AccCycleDateHelper.getBsedStrategyDate("1", start, end));
    }
}
