package kd.sit.sitcs.business.constants;

import kd.sit.sitbp.common.enums.ResultStatusEnum;

/**
 * 计算错误等级常量
 */
public interface FailLevelConstants {

    /**
     * Every code below is an offset from one of these two bases, so changing a ResultStatusEnum
     * code shifts all of them. Offsets 1–2 are task level, 11–14 file level and 21–23 file-group
     * level. SplitResultEnum takes ERROR+4 to +7.
     */
    int BASE_WARN_CODE = ResultStatusEnum.WARN.getCode();
    int BASE_ERROR_CODE = ResultStatusEnum.ERROR.getCode();

    /** 定义 WARN级别的错误码类型 **/
    //假设是十级，那么自然缺失的数量 N大于等于10 为 WARN级别
    /** 自然缺失>=10 ,收入小于0**/
    int RETURN_ITEM_NOT_FULL = BASE_WARN_CODE + 1;

    /** 为 ERROR级别的错误码类型 **/
    //任务类型错误等级
    /** 档案头缺失 **/
    int HEAD_NOT_COMPLETE = BASE_ERROR_CODE + 1;
    /** 坏数据 **/
    int BAD_SRC_TYPE = BASE_ERROR_CODE + 2;
    //档案类型错误等级
    /**
     * 档案因子数据项缺失
     */
    int BODY_NOT_COMPLETE = BASE_ERROR_CODE + 11;
    /**
     * 累计资料缺失
     */
    int ITEM_NOT_COMPLETE = BASE_ERROR_CODE + 13;
    /**
     * 计算必填因子缺失
     */
    int MUST_ITEM_NOT_FULL = BASE_ERROR_CODE + 14;

    //档案组错误等级
    /** 有的档案匹配成功 有的匹配失败,导致不能正常计算 **/
    int FILE_NOT_MATCH = BASE_ERROR_CODE + 21;
    /** 同一申报规则累积器引用了相同的基础因子 **/
    int ITEM_REL_NOT_MATCH = BASE_ERROR_CODE + 22;
    /** 档案组入账状态不匹配 **/
    int STATUS_NOT_MATCH = BASE_ERROR_CODE + 23;

}
