// Stand-in for the suite's accumulator definition.
package kd.sit.sitbp.common.entity.accumulator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An accumulator: its period type ("1" yearly, "2" quarterly, "3" monthly, "4" never resets), cycle,
 * rounding and members. The list and maps set are kept as given; bsed is false when the accumulator
 * is not in effect at the base date.
 */
public class AccumulatorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String uniqueCode;
    private Long dataTypeId;
    private Long dataRoundId;
    private Integer dataPrecisionId;
    private Long taxCategoriesId;
    private String periodType;
    private String startDateType;
    private Date startDate;
    private String startMonth;
    private int startDay;
    private String bsedStrategy;
    private String accDimension;
    private String updateStrategy;
    private RoundingMode roundingMode;
    private int scale;
    private Date cycleStartDate;
    private Date cycleEndDate;
    private List<AccMemberInfo> memberEntityList = new ArrayList<>(0);
    private Map<String, Boolean> itemIsAddMap = new HashMap<>(0);
    private Map<String, BigDecimal> itemProportionMap = new HashMap<>(0);
    private boolean bsed = true;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public void setDataRoundId(Long dataRoundId) {
        this.dataRoundId = dataRoundId;
    }

    public void setDataPrecisionId(Integer dataPrecisionId) {
        this.dataPrecisionId = dataPrecisionId;
    }

    public void setTaxCategoriesId(Long taxCategoriesId) {
        this.taxCategoriesId = taxCategoriesId;
    }

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public void setStartDateType(String startDateType) {
        this.startDateType = startDateType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(String startMonth) {
        this.startMonth = startMonth;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public void setBsedStrategy(String bsedStrategy) {
        this.bsedStrategy = bsedStrategy;
    }

    public void setAccDimension(String accDimension) {
        this.accDimension = accDimension;
    }

    public void setUpdateStrategy(String updateStrategy) {
        this.updateStrategy = updateStrategy;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    public void setRoundingMode(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public Date getCycleStartDate() {
        return cycleStartDate;
    }

    public void setCycleStartDate(Date cycleStartDate) {
        this.cycleStartDate = cycleStartDate;
    }

    public Date getCycleEndDate() {
        return cycleEndDate;
    }

    public void setCycleEndDate(Date cycleEndDate) {
        this.cycleEndDate = cycleEndDate;
    }

    public List<AccMemberInfo> getMemberEntityList() {
        return memberEntityList;
    }

    public void setMemberEntityList(List<AccMemberInfo> memberEntityList) {
        this.memberEntityList = memberEntityList;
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

    public boolean isBsed() {
        return bsed;
    }

    public void setBsed(boolean bsed) {
        this.bsed = bsed;
    }
}
