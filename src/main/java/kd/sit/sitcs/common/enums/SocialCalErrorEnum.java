/*
 * Catalogue of calculation failure messages, each a SITI18NParam of default text, resource key and
 * MESSAGE_BASE. Callers store the loaded string as a detail's errorInfo: SocialDetailDTO uses the
 * person error, while SocialCalculateService uses the standard, base-item and system errors.
 */
package kd.sit.sitcs.common.enums;

import static kd.sit.sitcs.business.constants.SitCsBusinessConstants.MESSAGE_BASE;

import kd.sit.sitbp.common.model.SITI18NParam;

/**
 * Failures of the social insurance calculation, one message per constant. Messages with {0}/{1}
 * are filled by the caller.
 */
public enum SocialCalErrorEnum {
    /**
     * 户口性质和身份类别均未匹配
     */
    INSURED_ALL_TYPE_ERROR(new SITI18NParam("参保标准中未找到与人员户口性质和身份类别匹配的数据。", "SocialCalErrorEnum_0", MESSAGE_BASE)),
    /**
     * 户口性质未匹配
     */
    INSURED_REGISTER_ERROR(new SITI18NParam("参保标准中未找到与人员户口性质匹配的数据。", "SocialCalErrorEnum_1", MESSAGE_BASE)),
    /**
     * 身份类别未匹配
     */
    INSURED_CATEGORY_ERROR(new SITI18NParam("参保标准中未找到与人员身份类别匹配的数据。", "SocialCalErrorEnum_2", MESSAGE_BASE)),
    /**
     * 系统异常
     */
    SYS_ERROR(new SITI18NParam("计算时发生系统异常，请联系管理员查看日志。", "SocialCalErrorEnum_3", MESSAGE_BASE)),
    /**
     * 缴费项取数为空，{0}为缴费项名称
     */
    INSURED_BASE_ITEM_ERROR(new SITI18NParam("缴费项“{0}”未取到数值。", "SocialCalErrorEnum_4", MESSAGE_BASE)),
    /**
     * 计算规则引用的缴费项无值，{0}为缴费项名称
     */
    STANDARD_NOT_ITEM(new SITI18NParam("缴费项“{0}”的计算规则引用了参保标准中没有数值的缴费项。", "SocialCalErrorEnum_5", MESSAGE_BASE)),
    /**
     * 未匹配到参保标准版本
     */
    INSURED_STANDARD_ERROR(new SITI18NParam("未匹配到有效的参保标准版本。", "SocialCalErrorEnum_6", MESSAGE_BASE)),
    /**
     * 缴纳单位无计算配置，{0}为缴纳单位名称，{1}为社保期间名称
     */
    INSURED_STANDARD_NOT_EXIST(new SITI18NParam("参保单位“{0}”在社保期间“{1}”没有可用的参保标准。", "SocialCalErrorEnum_7", MESSAGE_BASE)),
    /**
     * 未取到参保人员
     */
    INSURED_PERSON_ERROR(new SITI18NParam("未找到档案在本期间的参保人员信息。", "SocialCalErrorEnum_8", MESSAGE_BASE));

    /**
     * Set once per constant when the enum class loads, then shared by every caller.
     */
    private final SITI18NParam i18nParam;

    SocialCalErrorEnum(SITI18NParam i18nParam) {
        this.i18nParam = i18nParam;
    }

    /**
     * The message with its placeholders left as they are.
     */
    public String getI18nParamString() {
        return i18nParam.loadKDString();
    }

    /**
     * Fills the placeholders from params in order, e.g. one item name for INSURED_BASE_ITEM_ERROR,
     * or the payer and period names for INSURED_STANDARD_NOT_EXIST.
     */
    public String getI18nParamStringByParams(Object... params) {
        return i18nParam.loadKDString(params);
    }
}
