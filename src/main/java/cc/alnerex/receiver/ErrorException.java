/*
 * A checked exception that carries an ErrorInfo2 record. Every constructor leads to the
 * two-argument one, which takes the exception message from the record and keeps the record for
 * getError.
 */
package cc.alnerex.receiver;

public class ErrorException extends Exception {
    ErrorInfo2 error;

    public ErrorException(int code, String message) {
        this(new ErrorInfo2(code, message));
    }

    public ErrorException(int code, String message, Exception e) {
        this(new ErrorInfo2(code, message), e);
    }

    public ErrorException(ErrorInfo2 error) {
        this(error, null);
    }

    /**
     * The error must be non-null, because its message is read before the field is set.
     */
    public ErrorException(ErrorInfo2 error, Exception e) {
        super(error.getMessage(), e);
        this.error = error;
    }

    public ErrorInfo2 getError() {
        return error;
    }
}
