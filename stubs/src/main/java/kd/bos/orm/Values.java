// Stand-in glue for the platform's value conversions: how stored values read as other types and compare.
package kd.bos.orm;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Conversions shared by rows, filters and the store. */
public final class Values {

    private Values() {
    }

    public static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return BigDecimal.valueOf(((DynamicObject) v).getLong("id"));
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
            return Boolean.parseBoolean(s) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(s);
    }

    /** The number, or null when the value is not one. */
    public static BigDecimal numberOrNull(Object v) {
        try {
            return toDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static long toLong(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getLong("id"));
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim().replace('T', ' ');
        if (s.isEmpty()) {
            return null;
        }
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMdd"}) {
            ParsePosition pos = new ParsePosition(0);
            Date d = new SimpleDateFormat(f).parse(s, pos);
            if (d != null && pos.getIndex() >= Math.min(s.length(), f.length())) {
                return d;
            }
        }
        throw new IllegalArgumentException("not a date: " + v);
    }

    public static Boolean toBool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = toStr(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** Plain values for comparing: rows as ids, booleans as 1/0, dates kept. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Map && !(v instanceof Comparable)) {
            return v.toString();
        }
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v;
    }

    /** Compares two values after conversion; null when they cannot be compared. */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        try {
            if (a instanceof Date || b instanceof Date) {
                return toDate(a).compareTo(toDate(b));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numberOrNull(a);
            BigDecimal y = numberOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return toStr(a).compareTo(toStr(b));
    }

    public static boolean same(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }
}
