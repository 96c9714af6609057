// Stand-in for the suite's calculation operation types.
package kd.sit.sitbp.common.enums;

/** Code goes to the report's optype, opType and result to the task op record. */
public enum CalOpTypeEnum {
    CALCULATE("1", "10", "1"), CAL_ROLLBACK("2", "11", "0");

    private final String code;
    private final String opType;
    private final String result;

    CalOpTypeEnum(String code, String opType, String result) {
        this.code = code;
        this.opType = opType;
        this.result = result;
    }

    public String getCode() {
        return code;
    }

    public String getOpType() {
        return opType;
    }

    public String getResult() {
        return result;
    }
}
