// Stand-in for the platform's filter operator constants.
package kd.bos.orm.query;

/**
 * Fewer operators than the platform class defines.
 */
public final class QCP {

    public static final String equals = "=";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
    public static final String in = "in";

    private QCP() {
    }
}
