// Stand-in for the suite's string helpers.
package kd.sit.sitbp.common.util;

import java.util.Objects;

/** Null-safe string tests. */
public final class SITStringUtils {

    private SITStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
