// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): the result of a login, built by a test.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;
    public LoginResult(AccessToken accessToken) { this.accessToken = accessToken; }
    public AccessToken getAccessToken() { return accessToken; }
}
