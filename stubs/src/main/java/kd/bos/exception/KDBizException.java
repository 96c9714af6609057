// Stand-in for the platform's business exception.
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    /**
     * Only the code's message is used and the code itself is dropped, unlike the platform's
     * exception, which returns it from getErrorCode().
     */
    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(ResManager.loadKDString(code == null ? null : code.getMessage(), "", "", args), cause);
    }
}
