// Stand-in for the Facebook SDK (com.facebook.FacebookException).
package com.facebook;

/**
 * Lacks the SDK's format-and-arguments constructor.
 */
public class FacebookException extends RuntimeException {

    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public FacebookException(Throwable throwable) {
        super(throwable);
    }
}
