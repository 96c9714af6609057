/*
 * Failure outcomes of tax splitting setup and calculation, each carrying a count property name, an
 * error-level status code and a localized message template.
 */
package kd.sit.sitcs.business.enums;

import static kd.sit.sitcs.business.constants.SitCsBusinessConstants.MESSAGE_BASE;

import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.model.SITI18NParam;

public enum SplitResultEnum {
    /**
     * 没有配置拆分算法
     */
    SPLIT_CONFIG_FAIL("splitconfigfailnum", ResultStatusEnum.ERROR.getCode() + 4, new SITI18NParam("{0}{1}{2}：没有配置拆分算法，请先配置", "FeedbackResultEnum_4", MESSAGE_BASE)),
    /**
     * 没有配置净税收公式
     */
    NETTAX_CONFIG_FAIL("nettaxconfigfailnum", ResultStatusEnum.ERROR.getCode() + 5, new SITI18NParam("{0}{1}{2}：没有配置净税收公式，请先配置", "FeedbackResultEnum_5", MESSAGE_BASE)),
    /**
     * 计算的净税收比例信息为空
     */
    NETTAX_ALGO_FAIL("nettaxalgofailnum", ResultStatusEnum.ERROR.getCode() + 6, new SITI18NParam("{0}{1}{2}：计算的净税收比例信息为空，请联系管理员查看日志", "FeedbackResultEnum_6", MESSAGE_BASE)),

    /**
     * 个税项目信息为空
     */
    TAXITEM_CONFIG_FAIL("taxitemconfigfailnum", ResultStatusEnum.ERROR.getCode() + 7, new SITI18NParam("{0}{1}：个税项目{2}的信息为空", "FeedbackResultEnum_7", MESSAGE_BASE));

    /**
     * Name of the property that counts this failure, such as splitconfigfailnum.
     */
    private final String numProp;
    /**
     * ResultStatusEnum.ERROR code plus 4 to 7, so each constant has its own status above the error
     * base.
     */
    private final int status;
    private final SITI18NParam i18nParam;

    SplitResultEnum(String numProp, int status, SITI18NParam i18nParam) {
        this.numProp = numProp;
        this.status = status;
        this.i18nParam = i18nParam;
    }

    /**
     * Fills the template placeholders in order; the first three constants use {0}{1}{2} as a
     * prefix, while TAXITEM_CONFIG_FAIL puts {2} inside the text as the tax item.
     */
    public String loadKDString(Object... params) {
        return i18nParam.loadKDString(params);
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns the constant name, not the localized text; use loadKDString for the message.
     */
    public String getMessage() {
        return name();
    }

    public String getNumProp() {
        return numProp;
    }
}
