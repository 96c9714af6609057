/*
 * Computes a formula item from item values already calculated, unless a recovered value is
 * supplied for it. Data source R always takes the recovered value. For other sources, a present
 * recovered value is used and the result's source becomes R. Otherwise the rule is interpreted
 * against the shared value map, converted to a number and rounded by the standard row's round
 * type. Both hooks are empty, so formula results are not written back into the shared value map.
 */
package kd.sit.sitcs.business.sinsur.cal.strategy;

import java.math.BigDecimal;
import java.util.Map;

import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.StandardDimensionResultDTO;
import kd.sit.sitcs.business.sinsur.cal.expression.SocialCalculator;
import kd.sit.sitcs.business.sinsur.cal.helper.CalHelper;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * 公式计算策略-规则取数。
 *
 */
public class RuleCalStrategy extends BaseCalStrategy {

    /**
     * Recovered values keyed by item id. A lookup is made on every call, so this map must not be
     * null.
     */
    private Map<Long, BigDecimal> recoverValueInfo;

    public RuleCalStrategy(Map<Long, BigDecimal> recoverValueInfo, String dataSrc) {
        super(dataSrc);
        this.recoverValueInfo = recoverValueInfo;
    }

    @Override
    public void beforeInsuranceCal() {

    }

    @Override
    public SocialDetailResultDTO insuranceCal(InsuredParamConfigResultDTO configResult, SocialDetailDTO detailDTO) {
        SocialCalculator calculator = new SocialCalculator(getItemIdValueMap());
        String calRule = configResult.getCalRule();
        SocialDetailResultDTO detailResult = new SocialDetailResultDTO(this.getDataSrc());
        BigDecimal recoverValue = recoverValueInfo.get(this.getInsuranceItemId());
        // With source R the recovered value may be null, in which case buildResult marks the
        // result as null and no formula is evaluated.
        if ("R".equals(this.getDataSrc())) {
            this.buildResult(detailResult, configResult, recoverValue);
            return detailResult;
        }
        // 存在恢复值时直接使用，不再按规则计算
        if (recoverValue != null) {
            this.buildResult(detailResult, configResult, recoverValue);
            detailResult.setDatasrc("R");
            return detailResult;
        }
        // A rule that fails to interpret is recorded as STANDARD_NOT_ITEM together with the item
        // name.
        boolean interpret = calculator.interpret(calRule);
        if (!interpret) {
            CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.STANDARD_NOT_ITEM, configResult.getName());
            return null;
        }
        BigDecimal itemValue = calculator.conversion();
        // The standard row is needed only for its round type. A missing row fails the item even
        // though the formula value was already computed.
        StandardDimensionResultDTO standardDimensionResult = this.getStandardDimensionResult(detailDTO);
        if (standardDimensionResult == null) {
            return null;
        }
        // 对计算出来的结果作四舍五入处理
        itemValue = this.truncationMethod(itemValue, standardDimensionResult.getRoundType());
        this.buildResult(detailResult, configResult, itemValue);
        return detailResult;
    }

    @Override
    public void afterInsuranceCal() {

    }

}
