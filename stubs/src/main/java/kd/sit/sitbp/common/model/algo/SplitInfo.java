// Stand-in for the suite's split parameters: a total shared out by ratio numerator / denominator.
package kd.sit.sitbp.common.model.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

public class SplitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal totalValue;
    private BigDecimal ratioDenominator;
    private Map<String, BigDecimal> ratioNumeratorMap;
    private int scale;
    private String dataRound;

    /** The share of a key: total * numerator / denominator at the scale with dataRound (a RoundingMode name, HALF_UP when empty); null when it has no ratio. */
    public BigDecimal share(String key) {
        BigDecimal numerator = ratioNumeratorMap == null ? null : ratioNumeratorMap.get(key);
        if (totalValue == null || numerator == null || ratioDenominator == null || ratioDenominator.signum() == 0) {
            return null;
        }
        RoundingMode mode = dataRound == null || dataRound.isEmpty() ? RoundingMode.HALF_UP : RoundingMode.valueOf(dataRound);
        return totalValue.multiply(numerator).divide(ratioDenominator, scale, mode);
    }

    public BigDecimal getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(BigDecimal totalValue) {
        this.totalValue = totalValue;
    }

    public void setRatioDenominator(BigDecimal ratioDenominator) {
        this.ratioDenominator = ratioDenominator;
    }

    public void setRatioNumeratorMap(Map<String, BigDecimal> ratioNumeratorMap) {
        this.ratioNumeratorMap = ratioNumeratorMap;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setDataRound(String dataRound) {
        this.dataRound = dataRound;
    }
}
