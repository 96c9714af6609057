// Stand-in for the suite's "operation not supported" exception.
package kd.sit.sitbp.common.cal.exception;

public class MethodNotSupportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MethodNotSupportException() {
        super("method not supported");
    }
}
