// Stand-in for the HR base platform's string helpers.
package kd.hr.hbp.common.util;

import java.util.Arrays;
import java.util.Objects;

public final class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    /** Splits on the separator text, trimming tokens and skipping empty ones. */
    public static String[] split(String s, String separator) {
        if (isEmpty(s)) {
            return new String[0];
        }
        return Arrays.stream(s.split(java.util.regex.Pattern.quote(separator))).map(String::trim)
                .filter(t -> !t.isEmpty()).toArray(String[]::new);
    }
}
