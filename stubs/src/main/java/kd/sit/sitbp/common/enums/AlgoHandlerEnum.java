// Stand-in for the suite's algorithm handler keys.
package kd.sit.sitbp.common.enums;

/** Algorithm handlers; the algo code is the registration key "algohandler.<code>". */
public enum AlgoHandlerEnum {
    LOCAL_CAL_SPLIT("LOCAL_CAL_SPLIT");

    private final String algoCode;

    AlgoHandlerEnum(String algoCode) {
        this.algoCode = algoCode;
    }

    public String getAlgoCode() {
        return algoCode;
    }
}
