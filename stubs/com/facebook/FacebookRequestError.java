// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): the error of a graph response.
package com.facebook;

public class FacebookRequestError {
    private final String errorMessage;
    public FacebookRequestError(String errorMessage) { this.errorMessage = errorMessage; }
    public String getErrorMessage() { return errorMessage; }
    @Override public String toString() { return "FacebookRequestError: " + errorMessage; }
}
