package cc.alnerex.receiver;

/**
 * The outcome of a billing operation: 0 is success, other codes come from the billing service
 * or from IabHelper (negative).
 */
public class ErrorInfo2 {
    private final int response;
    private final String message;

    public ErrorInfo2(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "ErrorInfo2: " + response + " " + message;
    }
}
