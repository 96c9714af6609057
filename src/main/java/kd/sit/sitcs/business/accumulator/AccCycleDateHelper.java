/*
 * Computes the start and end of an accumulator's current cycle around a reference date.
 * getBsedStrategyDate picks that date from the tax period, and setCycleDate dispatches on the
 * period type. The year, quarter and month routines anchor a Calendar at the configured start day,
 * and also at the start month for year and quarter. Each steps back one cycle when the anchor
 * falls after the reference date, then ends the cycle the day before the next one starts. Start is
 * midnight, end is the day's last millisecond, and both are written into the AccumulatorInfo.
 */
package kd.sit.sitcs.business.accumulator;

import java.util.Calendar;
import java.util.Date;

import kd.sit.sitbp.common.entity.accumulator.AccumulatorInfo;

public class AccCycleDateHelper {


    /**
     * A null strategy fails in the switch; "2" picks the period end, and every other value,
     * unknown ones included, falls back to the period start.
     */
    public static Date getBsedStrategyDate(String bsedStrategy, Date taxStartDate, Date taxEndDate) {
        switch (bsedStrategy) {

            case "2":  //2-期间结束日期
                return taxEndDate;
            case "1":  //1-期间开始日期
            default:
                return taxStartDate;
        }
    }

    public static void setCycleDate(AccumulatorInfo accInfo, Date bsedStrategyDate) {
        String periodType = accInfo.getPeriodType();
        // Unknown period types leave the cycle dates untouched; a null type fails in the switch.
        switch (periodType) {
            case "1":
                // 1-按年
                setCycleByYear(accInfo, bsedStrategyDate);
                break;
            case "2":
                // 2-按季
                setCycleByQuarter(accInfo, bsedStrategyDate);
                break;
            case "3":
                // 3-按月
                setCycleByMonth(accInfo, bsedStrategyDate);
                break;
            case "4":
                // 4-不重置
                setCycleByCustom(accInfo);
                break;
            default:
                break;
        }
    }


    public static void setCycleByYear(AccumulatorInfo accInfo, Date bsedStrategyDate) {
        Calendar bsedCal = Calendar.getInstance();
        bsedCal.setTime(bsedStrategyDate);

        Calendar cal = Calendar.getInstance();
        int startMonth = Integer.parseInt(accInfo.getStartMonth());
        int startDay = accInfo.getStartDay();
        // 设置为同一年，周期开始为开始月setStartMonth, 开始日期setStartDay
        cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
        // Day goes to 1 before the month changes, so a day carried over from the current date,
        // such as the 31st, cannot roll the month forward when the calendar recomputes.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, startMonth - 1);
        setStartDayOfMonth(cal, startDay);
        setStartMill(cal);

        // 如果比基础策略日期晚，开始日期应为前一年
        if (cal.after(bsedCal)) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.YEAR, -1);
            setStartDayOfMonth(cal, startDay);
        }
        accInfo.setCycleStartDate(cal.getTime());

        // 开始日期开始，加一年，减1天就是结束日期
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.YEAR, 1);
        // startDay - 1 can be 0, which the lenient Calendar turns into the previous month's last
        // day; in the example, 1 April plus a year ends on 31 March.
        setEndDayOfMonth(cal, startDay);
        setEndMill(cal);
        accInfo.setCycleEndDate(cal.getTime());
    }

    public static void setCycleByQuarter(AccumulatorInfo accInfo, Date bsedStrategyDate) {
        Calendar bsedCal = Calendar.getInstance();
        bsedCal.setTime(bsedStrategyDate);

        Calendar cal = Calendar.getInstance();
        int startMonth = Integer.parseInt(accInfo.getStartMonth());
        int startDay = accInfo.getStartDay();
        // 设置为同一年，周期开始为开始月setStartMonth, 开始日期setStartDay
        cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, startMonth - 1);
        // 看该季度所在在周期开始月的第几个季度中
        int bsedMonth = bsedCal.get(Calendar.MONTH);
        // Integer division truncates toward zero. Example: start month 5 (index 4) and reference
        // January (index 0) give -4/3 = -1, anchoring at February; that is after January, so the
        // start steps back to November of the previous year.
        int num = (bsedMonth - cal.get(Calendar.MONTH)) / 3;
        // 累计日期设置为第num个季度
        cal.add(Calendar.MONTH, num * 3);
        // 设置季度开始日
        setStartDayOfMonth(cal, startDay);
        setStartMill(cal);
        // 如果比基础策略日期晚，开始日期应为前一个季度开始日期
        if (cal.after(bsedCal)) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, -3);
            setStartDayOfMonth(cal, startDay);
        }
        accInfo.setCycleStartDate(cal.getTime());

        // 开始日期开始，加三个月，减1天就是结束日期
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 3);
        setEndDayOfMonth(cal, startDay);
        setEndMill(cal);
        accInfo.setCycleEndDate(cal.getTime());
    }

    public static void setCycleByMonth(AccumulatorInfo accInfo, Date bsedStrategyDate) {
        Calendar bsedCal = Calendar.getInstance();
        bsedCal.setTime(bsedStrategyDate);

        Calendar cal = Calendar.getInstance();
        int startDay = accInfo.getStartDay();
        cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, bsedCal.get(Calendar.MONTH));
        setStartDayOfMonth(cal, startDay);
        setStartMill(cal);

        // 如果比基础策略日期晚，开始日期应为前一个月开始日期
        if (cal.after(bsedCal)) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, -1);
            setStartDayOfMonth(cal, startDay);
        }
        accInfo.setCycleStartDate(cal.getTime());

        // 开始日期开始，加1个月，减1天就是结束日期
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        setEndDayOfMonth(cal, startDay);
        setEndMill(cal);
        accInfo.setCycleEndDate(cal.getTime());
    }

    /**
     * Clamps the start day to the month's length, so day 31 lands on the 30th in a 30-day month;
     * the month must already be set.
     */
    private static void setStartDayOfMonth(final Calendar cal, final int startDay) {
        int actualMaxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (startDay < actualMaxDay) {
            cal.set(Calendar.DAY_OF_MONTH, startDay);
        } else {
            cal.set(Calendar.DAY_OF_MONTH, actualMaxDay);
        }
    }

    /**
     * Applied to the month of the next cycle start, it gives the day before that start and matches
     * setStartDayOfMonth's clamping: start day 31 in a 30-day month ends on the 29th.
     */
    private static void setEndDayOfMonth(final Calendar cal, final int startDay) {
        int actualMaxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (startDay < actualMaxDay) {
            // 设为次开始日期的前一天
            cal.set(Calendar.DAY_OF_MONTH, startDay - 1);
        } else {
            // 设为月底的前一天
            cal.set(Calendar.DAY_OF_MONTH, actualMaxDay - 1);
        }
    }

    private static void setStartMill(final Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private static void setEndMill(final Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND,cal.getActualMaximum(Calendar.MILLISECOND));
    }

    /**
     * Start comes from the accumulator's own start date, not the reference date; the end is a
     * fixed far-future moment.
     */
    private static void setCycleByCustom(AccumulatorInfo accInfo) {
        Calendar cal = Calendar.getInstance();
        cal.set(2199, 11, 31, 23, 59, 59);
        accInfo.setCycleStartDate(accInfo.getStartDate());
        accInfo.setCycleEndDate(cal.getTime());
    }



}
