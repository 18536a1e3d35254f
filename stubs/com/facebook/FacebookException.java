// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): an error.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) { super(message); }
}
