// Stand-in for the suite's tax task guide operations (op records of a tax task).
package kd.sit.sitbp.business.enums;

/** Operation codes stored in the optype field of task op records. Rollback names start with ROLLBACK. */
public enum TaxTaskGuideOpEnum {
    REFER_ALL_SRC_DATA("1"), ROLLBACK_REFER_SRC_DATA_BY_PERSON("2"), FEEDBACK("3");

    private final String code;

    TaxTaskGuideOpEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** True when a record result (or code) reads "yes" ("1"). */
    public static boolean isYes(String value) {
        return "1".equals(value);
    }
}
