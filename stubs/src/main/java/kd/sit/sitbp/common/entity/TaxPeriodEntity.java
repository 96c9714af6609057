// Stand-in for the suite's tax period value object.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/** A tax period: its dates and its year-month (yyyyMM of the period date, else of the start date). */
public class TaxPeriodEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Date startDate;
    private final Date endDate;
    private final Date periodDate;

    /** From a period row with id, name, number, startdate, enddate and perioddate. */
    public TaxPeriodEntity(DynamicObject row) {
        startDate = row.getDate("startdate");
        endDate = row.getDate("enddate");
        periodDate = row.getDate("perioddate");
    }

    /** A period spanning the given dates (a task without a period of its own). */
    TaxPeriodEntity(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodDate = null;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int yearMonth() {
        return yearMonth(periodDate != null ? periodDate : startDate);
    }

    /** yyyyMM of a date, e.g. 202403; 0 for null. */
    static int yearMonth(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) * 100 + c.get(Calendar.MONTH) + 1;
    }
}
