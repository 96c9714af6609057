// Stand-in for the formula engine's accumulator of one record: previous total plus this run's members.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * Filled before calc with the unique code, the original (previous) value and the members; calc sets
 * currentCalValue = sum of member values (negated when not added, times their proportion, default 1)
 * and totalValue = originalValue + currentCalValue, both rounded to scale when one is set.
 */
public class AddSumVO {
    private String uniqueCode;
    private BigDecimal originalValue;
    private BigDecimal currentCalValue;
    private BigDecimal totalValue;
    /** Member unique code -> true to add, false to subtract. */
    private Map<String, Boolean> itemIsAddMap;
    /** Member unique code -> factor applied to its value. */
    private Map<String, BigDecimal> itemProportionMap;
    private Integer scale;
    private RoundingMode roundingMode;

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public BigDecimal getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(BigDecimal originalValue) {
        this.originalValue = originalValue;
    }

    public BigDecimal getCurrentCalValue() {
        return currentCalValue;
    }

    public void setCurrentCalValue(BigDecimal currentCalValue) {
        this.currentCalValue = currentCalValue;
    }

    public BigDecimal getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(BigDecimal totalValue) {
        this.totalValue = totalValue;
    }

    public Map<String, Boolean> getItemIsAddMap() {
        return itemIsAddMap;
    }

    public void setItemIsAddMap(Map<String, Boolean> itemIsAddMap) {
        this.itemIsAddMap = itemIsAddMap;
    }

    public Map<String, BigDecimal> getItemProportionMap() {
        return itemProportionMap;
    }

    public void setItemProportionMap(Map<String, BigDecimal> itemProportionMap) {
        this.itemProportionMap = itemProportionMap;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    public void setRoundingMode(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }
}
