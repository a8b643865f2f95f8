// Stand-in for the host platform (kd.bos): a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    /** A plain message: the error code is empty. */
    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
