/*
 * Statuses of salary detail source data, each pairing a string code with a localized name. A code
 * can be turned back into its localized name, and a status can be compared with a stored code to
 * decide whether data has reached a given stage.
 */
package kd.sit.sitcs.business.enums;

import static kd.sit.sitcs.business.constants.SitCsBusinessConstants.MESSAGE_BASE;

import kd.bos.dataentity.utils.StringUtils;
import kd.sit.sitbp.common.model.SITI18NParam;

/**
 * 薪酬详情数据状态枚举
 */
public enum SrcStatusEnum {
    /**
     * 已推送
     */
    PUSHED("0", new SITI18NParam("已推送", "SrcStatus_0", MESSAGE_BASE)),
    /**
     * 已获取
     */
    RECEIVED("10", new SITI18NParam("已获取", "SrcStatus_10", MESSAGE_BASE)),
    /**
     * 已审核
     */
    AUDITED("20", new SITI18NParam("已审核", "SrcStatus_20", MESSAGE_BASE)),
    /**
     * 已发放
     */
    PAYED("90", new SITI18NParam("已发放", "SrcStatus_90", MESSAGE_BASE));

    /**
     * Codes compare as strings; for the four defined codes lexical order matches 0 < 10 < 20 < 90.
     */
    private String code;
    private SITI18NParam i18nParam;
    SrcStatusEnum(String code ,SITI18NParam i18nParam){
        this.code = code;
        this.i18nParam = i18nParam;
    }


    public String getCode() {
        return code;
    }

    public SITI18NParam getI18nParam() {
        return i18nParam;
    }

    public String getI18nParamString() {
        return i18nParam.loadKDString();
    }

    /**
     * Returns the localized name of the matching status, or the code itself when none matches, so
     * a null code yields null.
     */
    public static String getI18nNameByCode(String code){
        for (SrcStatusEnum statusEnum:SrcStatusEnum.values()) {
            if(statusEnum.code.equals(code)){
                return statusEnum.i18nParam.loadKDString();
            }
        }
        return code;
    }

    /**
     * Compares lexically with String.compareTo, e.g. PUSHED.isLessThan("10") compares "0" with
     * "10" and returns true; an empty or null argument gives false.
     */
    public boolean isLessThan(String code){
        if(StringUtils.isEmpty(code)){
            return false;
        }
        return getCode().compareTo(code)<0;
    }
    public boolean isLessEqThan(String code){
        if(StringUtils.isEmpty(code)){
            return false;
        }
        return getCode().compareTo(code)<=0;
    }
    /**
     * Empty or null arguments count as below every status, so both greater-than checks return
     * true, the opposite of the less-than checks.
     */
    public boolean isGreaterThan(String code){
        if(StringUtils.isEmpty(code)){
            return true;
        }
        return getCode().compareTo(code)>0;
    }
    public boolean isGreaterEqThan(String code){
        if(StringUtils.isEmpty(code)){
            return true;
        }
        return getCode().compareTo(code)>=0;
    }
}
