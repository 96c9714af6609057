// Stand-in for the suite's date range value object.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.Date;

public class DateRange implements Serializable {
    private final Date from;
    private final Date to;

    public DateRange(Date from, Date to) {
        this.from = from;
        this.to = to;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }
}
