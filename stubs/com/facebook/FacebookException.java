package com.facebook;

/**
 * Stand-in (see FacebookSdk).
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
