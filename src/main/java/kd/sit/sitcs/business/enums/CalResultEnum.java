package kd.sit.sitcs.business.enums;

/**
 * 计算结果枚举 <br>
 */
public enum CalResultEnum {
    /**
     * The lone semicolon declares an enum with no constants, so values() is always empty.
     */
    ;
}
