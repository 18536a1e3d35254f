// Stand-in for the Facebook Android SDK (outside code, not served by any registry): the error of a graph response.
package com.facebook;

public class FacebookRequestError {
    private final String errorMessage;
    public FacebookRequestError(String errorMessage) { this.errorMessage = errorMessage; }
    public String getErrorMessage() { return errorMessage; }
    @Override public String toString() { return "FacebookRequestError: " + errorMessage; }
}
