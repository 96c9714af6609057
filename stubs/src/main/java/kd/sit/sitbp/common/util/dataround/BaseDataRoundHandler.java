// Stand-in for the suite's rounding of item values.
package kd.sit.sitbp.common.util.dataround;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/** Rounds a value to a scale with a named rounding (a RoundingMode name, HALF_UP when missing). */
public final class BaseDataRoundHandler {

    private BaseDataRoundHandler() {
    }

    /** Null stays null; without a scale the value keeps its own decimals. */
    public static BigDecimal handle(Number value, String dataRound, Integer scale) {
        BigDecimal number = BaseDataConverter.convert(value, BigDecimal.class);
        if (number == null || scale == null) {
            return number;
        }
        RoundingMode mode = RoundingMode.HALF_UP;
        if (dataRound != null && !dataRound.isEmpty()) {
            mode = RoundingMode.valueOf(dataRound.toUpperCase());
        }
        return number.setScale(scale, mode);
    }
}
