// Stand-in for the platform's unchecked business exception.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getCode() + ": " + errorCode.getMessage(), cause);
    }
}
