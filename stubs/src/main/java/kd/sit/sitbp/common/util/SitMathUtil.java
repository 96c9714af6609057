// Stand-in for the suite's number helpers.
package kd.sit.sitbp.common.util;

import java.math.BigDecimal;

/** Arithmetic where null counts as zero. */
public final class SitMathUtil {

    private SitMathUtil() {
    }

    public static BigDecimal nullSafeAdd(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b);
    }
}
