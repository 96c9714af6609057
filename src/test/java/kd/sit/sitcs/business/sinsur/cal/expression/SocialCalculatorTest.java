/*
 * Checks SocialCalculator, which is given item values by item id and interprets a rule whose
 * operands are item ids. conversion returns the result. interpret returns false when an operand
 * has no value.
 */
package kd.sit.sitcs.business.sinsur.cal.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SocialCalculatorTest {

    private static final Map<Long, BigDecimal> VALUES = Map.of(101L, new BigDecimal("1"), 102L, new BigDecimal("2"),
            103L, new BigDecimal("3"), 104L, new BigDecimal("8"));

    /**
     * Each call builds a new calculator over VALUES, interprets the rule, then reads the result
     * with conversion.
     */
    private static BigDecimal calculate(String rule) {
        SocialCalculator calculator = new SocialCalculator(VALUES);
        calculator.interpret(rule);
        return calculator.conversion();
    }

    @Test
    void rulesRunOverItemValues() {
        // The numbers in a rule are item ids, not literals, so 104/102-102 is 8/2-2 = 2. compareTo
        // ignores scale, so 2 and 2.00 count as equal.
        assertEquals(0, new BigDecimal("2").compareTo(calculate("104/102-102")));
        assertEquals(0, new BigDecimal("8").compareTo(calculate("104")));
    }

    @Test
    void multiplicationAndDivisionBindTighterThanAdditionAndSubtraction() {
        assertEquals(0, new BigDecimal("7").compareTo(calculate("101 + 102 * 103")));
        // Both rules follow operator precedence, and spaces are allowed: 101 + 102 * 103 is 1 +
        // 2×3 = 7. For 101-104/102*101, the division and multiplication run left to right before
        // the subtraction: 1 - 8/2×1 = -3.
        assertEquals(0, new BigDecimal("-3").compareTo(calculate("101-104/102*101")));
    }

    @Test
    void anItemWithoutValueStopsTheRule() {
        // Item 999 has no value in VALUES, so interpret returns false.
        assertFalse(new SocialCalculator(VALUES).interpret("101+999"));
    }
}
