package kd.sit.sitcs.business.sinsur.cal.expression;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 社保计算规则的四则运算；空值按0处理，结果由调用方按参保标准的舍入方式处理。
 */
public class ArithmeticHelper {
    /**
     * Scale of quotients; the rounding to the standard's precision happens afterwards.
     */
    private static final int DIV_SCALE = 10;

    private ArithmeticHelper() {
    }

    public static BigDecimal add(BigDecimal num1, BigDecimal num2) {
        return nvl(num1).add(nvl(num2));
    }

    public static BigDecimal sub(BigDecimal num1, BigDecimal num2) {
        return nvl(num1).subtract(nvl(num2));
    }

    public static BigDecimal mul(BigDecimal num1, BigDecimal num2) {
        return nvl(num1).multiply(nvl(num2));
    }

    /**
     * 除数为0时结果为0
     */
    public static BigDecimal div(BigDecimal num1, BigDecimal num2) {
        if (nvl(num2).signum() == 0) {
            return BigDecimal.ZERO;
        }
        return nvl(num1).divide(num2, DIV_SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal nvl(BigDecimal num) {
        return num == null ? BigDecimal.ZERO : num;
    }
}
