// Stand-in for the host platform (kd.bos): the platform's unchecked exception, carrying an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    /** The message is the code's message, formatted with the arguments when there are any. */
    public KDException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 || errorCode.getMessage() == null
                ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
