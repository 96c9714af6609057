// Stand-in for the suite's insured standard result.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.math.BigDecimal;

/** The standard's value of an insurance item and its round type (a TruncationEnum code). */
public class StandardDimensionResultDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    public BigDecimal itemValue;
    public String roundType;

    public BigDecimal getItemValue() {
        return itemValue;
    }

    public String getRoundType() {
        return roundType;
    }
}
