package qnext.redirect.core.client;

/**
 * What RedirectClient decoded from a server error: the message, the error code and the exception
 * class to throw to the caller.
 */
class ErrorDescriptor {
    private final String message;
    private final int errorCode;
    private final Class exceptionClass;

    ErrorDescriptor(String message, int errorCode, Class exceptionClass) {
        this.message = message;
        this.errorCode = errorCode;
        this.exceptionClass = exceptionClass;
    }

    String getMessage() {
        return message;
    }

    int getErrorCode() {
        return errorCode;
    }

    Class getExceptionClass() {
        return exceptionClass;
    }
}
