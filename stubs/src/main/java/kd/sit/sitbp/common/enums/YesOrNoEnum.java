// Stand-in for the suite's yes/no codes.
package kd.sit.sitbp.common.enums;

/** Yes/no flags as stored in the data: "1" and "0". */
public enum YesOrNoEnum {
    YES("1"), NO("0");

    private final String code;

    YesOrNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** True only for the YES code ("true" is accepted as well); null is no. */
    public static boolean isYes(String code) {
        return YES.code.equals(code) || "true".equalsIgnoreCase(code);
    }
}
