// Stand-in for the suite's value conversion.
package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Converts request and calculation values: null in, null out. Numbers and numeric text to the
 * number types, "1"/"0"/"true"/"false" to Boolean, millis or "yyyy-MM-dd[ HH:mm:ss]" text to
 * dates, collections and arrays to List. A value that cannot be converted throws
 * IllegalArgumentException (or gives the default with the three-argument form).
 */
public final class BaseDataConverter {

    private static final ZoneId ZONE = ZoneId.systemDefault();

    private static final DateTimeFormatter TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private BaseDataConverter() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        if (type == String.class) {
            return (T) toString(value);
        }
        String text = value.toString().trim();
        if (text.isEmpty() && !Collection.class.isAssignableFrom(type)) {
            return null;
        }
        Object result;
        if (type == Long.class || type == long.class) {
            result = number(value, text).longValueExact();
        } else if (type == Integer.class || type == int.class) {
            result = number(value, text).intValueExact();
        } else if (type == BigDecimal.class) {
            result = number(value, text);
        } else if (type == Double.class || type == double.class) {
            result = number(value, text).doubleValue();
        } else if (type == Boolean.class || type == boolean.class) {
            result = bool(value, text);
        } else if (type == Date.class) {
            result = Date.from(dateTime(value, text).atZone(ZONE).toInstant());
        } else if (type == LocalDate.class) {
            result = dateTime(value, text).toLocalDate();
        } else if (type == LocalDateTime.class) {
            result = dateTime(value, text);
        } else if (type == List.class && value instanceof Collection) {
            result = new ArrayList<>((Collection<?>) value);
        } else if (type == List.class && value instanceof Object[]) {
            result = new ArrayList<>(Arrays.asList((Object[]) value));
        } else {
            throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + type);
        }
        return (T) result;
    }

    /** The converted value, or the default when the value is null or cannot be converted. */
    public static <T> T convert(Object value, Class<T> type, T defaultValue) {
        try {
            T result = convert(value, type);
            return result == null ? defaultValue : result;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** The text of a value (numbers without exponent, dates as yyyy-MM-dd HH:mm:ss); null stays null. */
    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return dateTime(value, null).format(TEXT);
        }
        return value.toString();
    }

    private static BigDecimal number(Object value, String text) {
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + text);
        }
    }

    private static Boolean bool(Object value, String text) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean: " + text);
    }

    private static LocalDateTime dateTime(Object value, String text) {
        if (value instanceof Date) {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(((Date) value).getTime()), ZONE);
        }
        if (value instanceof Number) {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(((Number) value).longValue()), ZONE);
        }
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay();
        }
        if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        }
        String iso = text.replace(' ', 'T');
        return iso.length() <= 10 ? LocalDate.parse(iso).atStartOfDay() : LocalDateTime.parse(iso);
    }
}
