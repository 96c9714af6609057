package kd.sit.sitcs.business.sinsur.cal.strategy;

import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;

/**
 * 社保缴费项参数计算策略。
 *
 */
public interface ICalStrategy {

    /**
     * 缴纳项参数计算。
     * @param configResult 保险缴费项配置
     * @param detailDTO 社保缴费项
     * @return 缴纳项参数计算结果
     */
    SocialDetailResultDTO insuranceCal(InsuredParamConfigResultDTO configResult, SocialDetailDTO detailDTO);

}
