// Stand-in for the suite's contribution-base calculation types.
package kd.sit.sitbp.common.enums;

/** Values of hcsi_basecalrecord.caltype. */
public enum BaseCalTypeEnum {
    /** Add files to a standard or change their standard: the payer's standard is checked. */
    ADD_OR_CHANGE_STD("1"),
    /** Change only the bases, each file keeping its own standard. */
    CHANGE_BASE("2");

    private final String code;

    BaseCalTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
