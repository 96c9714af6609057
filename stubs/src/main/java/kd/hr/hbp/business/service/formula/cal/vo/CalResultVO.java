// Stand-in for the formula engine's value of one result item.
package kd.hr.hbp.business.service.formula.cal.vo;

public class CalResultVO {
    private final String uniqueCode;
    private final Object calResultValue;

    public CalResultVO(String uniqueCode, Object calResultValue) {
        this.uniqueCode = uniqueCode;
        this.calResultValue = calResultValue;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    /** A BigDecimal for numbers, rounded to the item's scale. */
    public Object getCalResultValue() {
        return calResultValue;
    }
}
