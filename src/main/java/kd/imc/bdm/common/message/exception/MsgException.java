/*
 * Unchecked exception that carries an error code next to its message; SendMsg2Imac turns such an
 * exception back into a response.
 */
package kd.imc.bdm.common.message.exception;

/**
 * 带错误码的业务异常
 */
public class MsgException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    private final String errorMsg;

    /**
     * Leaves the error code null.
     */
    public MsgException(String errorMsg) {
        this(null, errorMsg);
    }

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
