// Replacement of the app's backend functions for this build (see FirebaseFunctions): the failure of
// a callable, with a status code.
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only three codes here; the library defines more.
     */
    public enum Code {
        INVALID_ARGUMENT,
        NOT_FOUND,
        UNAVAILABLE,
    }

    private final Code code;
    private final Object details;

    public FirebaseFunctionsException(String message, Code code, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public Code getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
