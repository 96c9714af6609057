// Stand-in for the suite's rounding types of insurance standards.
package kd.sit.sitbp.common.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Round types of a standard: the code selects the decimals kept and the rounding. */
public enum TruncationEnum {
    /** Half up to cents, to tenths, to units. */
    HALF_UP_2("1", 2, RoundingMode.HALF_UP), HALF_UP_1("2", 1, RoundingMode.HALF_UP),
    HALF_UP_0("3", 0, RoundingMode.HALF_UP),
    /** Any remainder rounds up to tenths, to units. */
    UP_1("4", 1, RoundingMode.UP), UP_0("5", 0, RoundingMode.UP),
    /** Remainder dropped below tenths, below units. */
    DOWN_1("6", 1, RoundingMode.DOWN), DOWN_0("7", 0, RoundingMode.DOWN);

    private final String code;
    private final int scale;
    private final RoundingMode mode;

    TruncationEnum(String code, int scale, RoundingMode mode) {
        this.code = code;
        this.scale = scale;
        this.mode = mode;
    }

    /** The value rounded by the round type of the code; null, or an unknown code, leaves it as is. */
    public static BigDecimal getBigDecimalValue(BigDecimal value, String code) {
        if (value != null) {
            for (TruncationEnum e : values()) {
                if (e.code.equals(code)) {
                    return value.setScale(e.scale, e.mode);
                }
            }
        }
        return value;
    }
}
