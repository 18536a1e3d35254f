// Stand-in for the Facebook Android SDK (outside code, not served by any registry): an error.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) { super(message); }
}
