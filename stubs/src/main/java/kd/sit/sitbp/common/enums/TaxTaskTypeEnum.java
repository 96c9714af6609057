// Stand-in for the suite's tax task types.
package kd.sit.sitbp.common.enums;

/** Values of the task field taxtasktype: "1" local calculation, "0" import of calculated values. */
public enum TaxTaskTypeEnum {
    LOCAL_CAL("1");

    private final String code;

    TaxTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
