// Stand-in for the suite's accumulator member.
package kd.sit.sitbp.common.entity.accumulator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/** One member of an accumulator: the item it adds (or subtracts), its dates and proportion. */
public class AccMemberInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String uniqueCode;
    private Long taxItemId;
    private Date startDate;
    private Date endDate;
    private String operator;
    private String accPercentType;
    private BigDecimal percentFixVal;

    public void setId(Long id) {
        this.id = id;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public void setTaxItemId(Long taxItemId) {
        this.taxItemId = taxItemId;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setAccPercentType(String accPercentType) {
        this.accPercentType = accPercentType;
    }

    public void setPercentFixVal(BigDecimal percentFixVal) {
        this.percentFixVal = percentFixVal;
    }
}
