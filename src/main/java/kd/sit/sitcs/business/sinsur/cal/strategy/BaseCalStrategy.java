/*
 * Calculates one insurance item at a time for a social detail, holding the per-item state that the
 * concrete strategies share. Before each call to insuranceCal, a caller sets the item id, the
 * property id, the shared item-value map and the item-to-property bimap. The map and bimap are
 * held by reference, so values that one strategy writes are visible to the next. Subclasses use
 * buildResult to fill a result according to its data type, truncationMethod to round a value, and
 * getStandardDimensionResult to find the standard row for a detail.
 */
package kd.sit.sitcs.business.sinsur.cal.strategy;

import com.google.common.collect.BiMap;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardTableDTO;
import kd.sit.sitbp.common.entity.social.StandardDimensionResultDTO;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitcs.business.sinsur.cal.helper.CalHelper;
import kd.sit.sitcs.common.constants.SocialDetailCalConstants;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * 公式计算策略-基类。
 *
 */
public abstract class BaseCalStrategy implements ICalStrategy, SocialDetailCalConstants {

    /**
     * Id of the item being calculated. It is reassigned before each calculation and used both as
     * the key for the standard lookup and as the id written into the result.
     */
    private Long insuranceItemId;
    private Long insuranceProId;
    /**
     * Values of items already calculated, keyed by item id. Rule formulas and the pay-base clamp
     * in subclasses read this map.
     */
    private Map<Long, BigDecimal> itemIdValueMap;
    /**
     * Maps each item id to its property id. Its inverse finds which item carries a given property,
     * such as a pay-base upper or lower limit.
     */
    private BiMap<Long, Long> itemIdProBiMap;
    /**
     * Must be set before getStandardDimensionResult runs, because that method dereferences it
     * without a null check.
     */
    private InsuredStandardTableDTO insuredStandardTable;
    private String dataSrc;
    private static final Log log = LogFactory.getLog(BaseCalStrategy.class);

    BaseCalStrategy(String dataSrc) {
        this.dataSrc = dataSrc;
    }

    public abstract void beforeInsuranceCal();

    public abstract void afterInsuranceCal();

    public void setInsuranceItemId(Long insuranceItemId) {
        this.insuranceItemId = insuranceItemId;
    }

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public Long getInsuranceProId() {
        return insuranceProId;
    }

    public void setInsuranceProId(Long insuranceProId) {
        this.insuranceProId = insuranceProId;
    }

    public Map<Long, BigDecimal> getItemIdValueMap() {
        return itemIdValueMap;
    }

    public void setItemIdValueMap(Map<Long, BigDecimal> itemIdValueMap) {
        this.itemIdValueMap = itemIdValueMap;
    }

    public BiMap<Long, Long> getItemIdProBiMap() {
        return itemIdProBiMap;
    }

    public void setItemIdProBiMap(BiMap<Long, Long> itemIdProBiMap) {
        this.itemIdProBiMap = itemIdProBiMap;
    }

    public InsuredStandardTableDTO getInsuredStandardTable() {
        return insuredStandardTable;
    }

    public void setInsuredStandardTable(InsuredStandardTableDTO insuredStandardTable) {
        this.insuredStandardTable = insuredStandardTable;
    }

    /**
     * 组装保险缴费项结果。
     * @param detailResult 结果
     * @param configResult 方案项
     * @param itemValue 结果值
     */
    void buildResult(SocialDetailResultDTO detailResult, InsuredParamConfigResultDTO configResult, BigDecimal itemValue) {
        detailResult.setInsuranceItemId(insuranceItemId);
        Long dataTypeId = configResult.getDataTypeId();
        SitDataTypeEnum typeEnum = SitDataTypeEnum.getEnumById(dataTypeId);
        // Only NUMBER and AMOUNT set a storage type and a value. Any other data type leaves both
        // unset, while the item id and the null flag are still applied.
        switch (typeEnum) {
            case NUMBER:
                detailResult.setStoragetype("number");
                detailResult.setNumvalue(itemValue);
                break;
            case AMOUNT:
                detailResult.setStoragetype("amount");
                detailResult.setAmountvalue(itemValue);
                break;
            default:
                break;
        }
        // 结果值为空时标记为空
        if (itemValue == null) {
            detailResult.setIsnull(Boolean.TRUE);
        }
    }

    /**
     * 标准，保险参数的四舍五入规则。
     * @param value 参数值
     * @param truncationCode 舍入方式
     * @return 四舍五入后的结果
     */
    BigDecimal truncationMethod(BigDecimal value, String truncationCode) {
        // The rounding rule comes from the caller; RuleCalStrategy passes the round type of the
        // standard row.
        return TruncationEnum.getBigDecimalValue(value, truncationCode);
    }

    /**
     * 获取标准结果。
     * @param detailDTO 明细
     * @return 标准结果
     */
    StandardDimensionResultDTO getStandardDimensionResult(SocialDetailDTO detailDTO) {
        // 户口性质，身份类别
        Long registerTypeId = 0L;
        // A dimension not listed in the table's dimension set keeps the value 0 in the lookup key,
        // where "0" marks register type and "1" marks category. For example, a table with only "1"
        // is looked up with the key (0, categoryId).
        Long categoryId = 0L;
        InsuredStandardTableDTO insuredStandardTable = this.getInsuredStandardTable();
        Set<String> standardDimensionType = insuredStandardTable.getStandardDimensionType();
        if (standardDimensionType.contains("0")) {
            registerTypeId = detailDTO.getRegistertypeId();
        }
        if (standardDimensionType.contains("1")) {
            categoryId = detailDTO.getCategoryId();
        }
        // Two-key lookup by register type and category, returning a map from item id to that
        // item's standard result.
        Map<Long, StandardDimensionResultDTO> map = insuredStandardTable.getDimensionResultTable().get(registerTypeId, categoryId);
        // On a miss, the error names the dimension that failed to match: both, register type only,
        // or category only. With no dimension configured, the miss is logged as a system error.
        // Every path records the failure on the detail and returns null, which callers treat as
        // failure.
        if (map == null) {
            if (standardDimensionType.contains("0") && standardDimensionType.contains("1")) {
                CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.INSURED_ALL_TYPE_ERROR.getI18nParamString());
                return null;
            }
            if (standardDimensionType.contains("0")) {
                CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.INSURED_REGISTER_ERROR.getI18nParamString());
                return null;
            }
            if (standardDimensionType.contains("1")) {
                CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.INSURED_CATEGORY_ERROR.getI18nParamString());
                return null;
            }
            log.error("SocialCalErrorEnum.SYS_ERROR in BaseCalStrategy.getStandardDimensionResult");
            CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.SYS_ERROR.getI18nParamString());
            return null;
        }
        // A matching row may still lack this item; in that case null is returned and no failure
        // message is recorded on the detail.
        return map.get(insuranceItemId);
    }

    public String getDataSrc() {
        return dataSrc;
    }

    public void setDataSrc(String dataSrc) {
        this.dataSrc = dataSrc;
    }

}
