/*
 * Evaluates a rule string of numeric item ids joined by +, -, * and / against a map from item id
 * to amount. interpret splits the rule into operands, looked up by id, and operators, and appends
 * them to two instance lists. conversion then folds those lists, applying * and / before + and -.
 * The lists are never cleared, so a second interpret call on the same instance appends to the
 * first rule's operands and operators.
 */
package kd.sit.sitcs.business.sinsur.cal.expression;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 算法：
 * 1. 把公式中的项和操作符放入对应的List中
 * 2. 遍历操作符进行计算（先乘除后加减）
 */
public class SocialCalculator {
    /**
     * Operands in rule order; after interpret returns true it holds one more entry than opList.
     */
    private List<BigDecimal> amountList;
    /**
     * Operators in rule order; operators[i] sits between operands i and i+1.
     */
    private List<Character> opList;
    private Set<Character> opSet;

    private Map<Long, BigDecimal> itemIdValueMap;

    public SocialCalculator(Map<Long, BigDecimal> itemIdValueMap) {
        super();
        this.amountList = new ArrayList<BigDecimal>(10);
        this.opList = new ArrayList<Character>(10);
        // Only these four characters split the rule; every other character becomes part of an item
        // id.
        this.opSet = new HashSet<Character>(Arrays.asList(new Character[] { '+', '-', '*', '/' }));
        this.itemIdValueMap = itemIdValueMap;
    }

    /**
     * 转换过程
     *
     * @param rule 计算规则
     */
    public boolean interpret(String rule) {
        // 去除规则中的空格
        rule = rule.replaceAll(" ", "");
        // 规则转换为字符数组
        char[] cArr = rule.toCharArray();
        StringBuilder itemCode = new StringBuilder();
        for (char curChar : cArr) {
            if (opSet.contains(curChar)) {
                opList.add(curChar);
                // An operator ends the id collected so far. An empty id, as with a leading or
                // doubled operator, makes Long.parseLong throw NumberFormatException instead of
                // returning false.
                BigDecimal amount = itemIdValueMap.get(Long.parseLong(itemCode.toString()));
                if (amount == null) {
                    // An unknown id stops parsing; the operator added just above and any earlier
                    // operands stay in the lists.
                    return false;
                } else {
                    amountList.add(amount);
                }
                itemCode.setLength(0);
            } else {
                itemCode.append(curChar);
            }
        }
        // The id after the last operator is still pending. For "1001+1002" the loop stores 1001
        // and '+', and this line stores 1002.
        BigDecimal amount = itemIdValueMap.get(Long.parseLong(itemCode.toString()));
        if (amount == null) {
            return false;
        }
        amountList.add(amount);
        return true;
    }

    /**
     * 计算结果
     */
    public BigDecimal conversion() {
        // Returns zero when interpret never stored anything.
        if (amountList == null || amountList.size() == 0) {
            return BigDecimal.ZERO;
        }
        if (opList == null || opList.size() == 0) {
            // A rule with a single item returns its amount unchanged.
            return amountList.get(0);
        }
        Iterator<BigDecimal> iterator = amountList.iterator();
        // * and / bind tighter than + and -: each product is built in term and added to result
        // with the + or - before it. Items valued 1, 2 and 3 in "a+b*c" give 1+(2*3) = 7.
        BigDecimal result = BigDecimal.ZERO;
        char addOp = '+';
        BigDecimal term = iterator.next();
        for (Character op : opList) {
            // Zero stands in only if there are fewer operands than operators.
            BigDecimal num2 = iterator.hasNext() ? iterator.next() : BigDecimal.ZERO;
            if (op == '*' || op == '/') {
                term = calculate(term, num2, op);
            } else {
                // On + or -, the finished term is folded into result with the previous additive
                // operator. For 10-2*3: term=10; '-' gives result=10, addOp='-', term=2; '*' gives
                // term=6; the final fold gives 10-6=4.
                result = calculate(result, term, addOp);
                addOp = op;
                term = num2;
            }
        }
        return calculate(result, term, addOp);
    }

    /**
     * Delegates to ArithmeticHelper; a character outside the four operators falls to default and
     * yields ONE.
     */
    private BigDecimal calculate(BigDecimal num1, BigDecimal num2, char op) {
        BigDecimal result = BigDecimal.ONE;
        switch (op) {
            case '+':
                result = ArithmeticHelper.add(num1, num2);
                break;
            case '-':
                result = ArithmeticHelper.sub(num1, num2);
                break;
            case '*':
                result = ArithmeticHelper.mul(num1, num2);
                break;
            case '/':
                result = ArithmeticHelper.div(num1, num2);
                break;
            default:
                break;
        }
        return result;
    }
}
