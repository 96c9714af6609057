/*
 * Produces the value of a base item, taken from the standard table for data sources other than P
 * and U, or otherwise parsed from a supplied string per item id. Employee and company pay bases
 * are then clamped to the upper and lower limits published by earlier items. On success,
 * afterInsuranceCal publishes the value and the item-to-property pairing into the shared maps so
 * that later items and limit lookups can find them. The itemValue field carries the value from
 * insuranceCal to afterInsuranceCal, so both must run on the same instance in that order.
 */
package kd.sit.sitcs.business.sinsur.cal.strategy;

import com.google.common.collect.BiMap;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.StandardDimensionResultDTO;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitcs.business.sinsur.cal.helper.CalHelper;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * 公式计算策略-取数逻辑。
 */
public class FetchCalStrategy extends BaseCalStrategy {

    /**
     * Item id to value text, read only for the P and U data sources. If it is null, every call
     * fails with a system error whatever the data source.
     */
    private Map<Long, String> insuranceItemValueMap;

    /**
     * The last computed value, kept between insuranceCal and afterInsuranceCal.
     */
    private BigDecimal itemValue;
    private static final Log log = LogFactory.getLog(FetchCalStrategy.class);


    public FetchCalStrategy(Map<Long, String> insuranceItemValueMap, String dataSrc) {
        super(dataSrc);
        this.insuranceItemValueMap = insuranceItemValueMap;
    }

    @Override
    public void beforeInsuranceCal() {

    }

    @Override
    public SocialDetailResultDTO insuranceCal(InsuredParamConfigResultDTO configResult, SocialDetailDTO detailDTO) {
        Long insuranceItemId = getInsuranceItemId();
        SocialDetailResultDTO detailResult = new SocialDetailResultDTO(this.getDataSrc());
        if (insuranceItemValueMap == null) {
            log.error("SocialCalErrorEnum.SYS_ERROR in FetchCalStrategy.insuranceCal");
            CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.SYS_ERROR.getI18nParamString());
            return null;
        }
        // 来源不是P或U时从标准结果取值，否则从传入的缴费项值取值
        if (!"P".equals(this.getDataSrc()) && !"U".equals(this.getDataSrc())) {
            StandardDimensionResultDTO standardDimensionResult = this.getStandardDimensionResult(detailDTO);
            if (standardDimensionResult == null) {
                return null;
            }
            this.itemValue = standardDimensionResult.getItemValue();
            if (this.itemValue == null) {
                CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.INSURED_BASE_ITEM_ERROR, configResult.getName());
                return null;
            }
        } else {
            String itemValueString = insuranceItemValueMap.get(insuranceItemId);
            if (SITStringUtils.isEmpty(itemValueString)) {
                CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.INSURED_BASE_ITEM_ERROR, configResult.getName());
                return null;
            }
            // Text that is not numeric makes the BigDecimal constructor throw
            // NumberFormatException, which is not caught here.
            itemValue = new BigDecimal(itemValueString);
        }
        // The clamp applies to values from both branches.
        itemValue = this.getSocialBaseValue(insuranceItemId, itemValue);
        this.buildResult(detailResult, configResult, this.itemValue);
        return detailResult;
    }

    @Override
    public void afterInsuranceCal() {
        this.getItemIdValueMap().put(this.getInsuranceItemId(), this.itemValue);
        // forcePut removes any other item already mapped to this property, so the inverse lookup
        // finds the item most recently published for that property.
        this.getItemIdProBiMap().forcePut(this.getInsuranceItemId(), this.getInsuranceProId());
    }

    /**
     * 计算社保基数上下限 （计算缴费基数时，使用）。
     * @param itemId 保险缴费项ID
     * @param itemBaseValue 缴费项基数原值
     */
    private BigDecimal getSocialBaseValue(Long itemId, BigDecimal itemBaseValue) {
        Long itemProId = this.getInsuranceProId();
        // Only the employee and company pay-base properties are clamped; values of any other
        // property pass through unchanged.
        if (InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId().equals(itemProId)) {
            return getPayBaseBigDecimal(InsurTypeAttrEnum.PAY_BASE_TOP_OF_EMPLOYEE.getId(),
                InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_EMPLOYEE.getId(), itemBaseValue);
        } else if (InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId().equals(itemProId)) {
            return getPayBaseBigDecimal(InsurTypeAttrEnum.PAY_BASE_TOP_OF_COMPANY.getId(),
                InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_COMPANY.getId(), itemBaseValue);
        }
        return itemBaseValue;
    }

    /**
     * 获取缴费基数。
     * @param upPayBasePropId 缴费基数上限属性ID
     * @param downPayBasePropId 缴费基数下限属性ID
     * @param itemBaseValue 原基数值
     * @return 处理后的基数值
     */
    private BigDecimal getPayBaseBigDecimal(Long upPayBasePropId, Long downPayBasePropId, BigDecimal itemBaseValue) {
        // Inverse view, mapping property id to item id.
        BiMap<Long, Long> itemProIdBiMap = this.getItemIdProBiMap().inverse();
        if (itemBaseValue == null) {
            return null;
        }
        // If no limit item has been published, id 0 is looked up, and unless the value map holds
        // key 0 the defaults apply: Integer.MAX_VALUE above and zero below. For example, with
        // limits of 5000 and 25000, a base of 30000 becomes 25000 and a base of 3000 becomes 5000.
        // With no limits published, 30000 stays 30000.
        Long itemUpperBaseId = itemProIdBiMap.getOrDefault(upPayBasePropId, 0L);
        BigDecimal upperBaseValue = this.getItemIdValueMap().getOrDefault(itemUpperBaseId, new BigDecimal(Integer.MAX_VALUE));
        Long itemLowerBaseId = itemProIdBiMap.getOrDefault(downPayBasePropId, 0L);
        BigDecimal lowerBaseValue = this.getItemIdValueMap().getOrDefault(itemLowerBaseId, BigDecimal.ZERO);
        // The upper limit is checked first, so if the upper limit is below the lower one, a value
        // above the upper limit gets the upper limit.
        if (itemBaseValue.compareTo(upperBaseValue) > 0) {
            return upperBaseValue;
        }
        if (itemBaseValue.compareTo(lowerBaseValue) < 0) {
            return lowerBaseValue;
        }
        return itemBaseValue;
    }


}
