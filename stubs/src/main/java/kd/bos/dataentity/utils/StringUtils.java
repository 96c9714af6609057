// Stand-in for the platform's string helpers.
package kd.bos.dataentity.utils;

import java.util.Objects;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
