/*
 * Four static BigDecimal operations for rule arithmetic; add, sub and mul return the exact
 * BigDecimal result, so only the caller's rounding limits their scale.
 */
package kd.sit.sitcs.business.sinsur.cal.expression;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 社保计算规则的四则运算；操作数不为空（SocialCalculator 只放入取到的值），结果由调用方按参保标准的舍入方式处理。
 */
public class ArithmeticHelper {
    public static BigDecimal add(BigDecimal num1, BigDecimal num2) {
        return num1.add(num2);
    }

    public static BigDecimal sub(BigDecimal num1, BigDecimal num2) {
        return num1.subtract(num2);
    }

    public static BigDecimal mul(BigDecimal num1, BigDecimal num2) {
        return num1.multiply(num2);
    }

    /**
     * 除数为0时结果为0；商保留10位小数，之后再按参保标准舍入
     */
    public static BigDecimal div(BigDecimal num1, BigDecimal num2) {
        // For example 10 / 3 gives 3.3333333333, and 5 / 0 gives 0 instead of an
        // ArithmeticException.
        return num2.signum() == 0 ? BigDecimal.ZERO : num1.divide(num2, 10, RoundingMode.HALF_UP);
    }
}
