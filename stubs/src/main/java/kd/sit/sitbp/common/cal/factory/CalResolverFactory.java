// Stand-in for the suite's expression resolver (net-tax algorithms); evaluates JEXL expressions.
package kd.sit.sitbp.common.cal.factory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sit.sitbp.common.cal.api.CalNode;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

/**
 * Expressions are JEXL, e.g. "TP['1001'] - TP['1002']" or "TP.1001 - TP.1002": map variables are read
 * by the text of the key, numeric texts count as numbers, and a missing value counts as 0.
 */
public final class CalResolverFactory {

    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false)
            .arithmetic(new JexlArithmetic(false, MathContext.DECIMAL128, 10)).create();

    private static final Map<String, JexlExpression> PARSED = new ConcurrentHashMap<>();

    private CalResolverFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> CalNode<T> resolve(String expression) {
        JexlExpression parsed = PARSED.computeIfAbsent(expression, JEXL::createExpression);
        return params -> {
            Map<String, Object> vars = new HashMap<>();
            params.forEach((k, v) -> vars.put(String.valueOf(k), value(v)));
            return (T) parsed.evaluate(new MapContext(vars));
        };
    }

    private static Object value(Object v) {
        if (v instanceof Map) {
            Map<Object, Object> map = new TextKeyMap();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(String.valueOf(k), value(x)));
            return map;
        }
        if (v instanceof String && !((String) v).isBlank()) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return v;
            }
        }
        return v;
    }

    /** A map read by the text of the key, so TP.1001 and TP['1001'] find the same entry. */
    private static final class TextKeyMap extends HashMap<Object, Object> {
        private static final long serialVersionUID = 1L;

        @Override
        public Object get(Object key) {
            return super.get(String.valueOf(key));
        }

        @Override
        public boolean containsKey(Object key) {
            return super.containsKey(String.valueOf(key));
        }
    }
}
