// Stand-in for the Facebook Android SDK (outside code, not served by any registry): the result of a login, built by a test.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;
    public LoginResult(AccessToken accessToken) { this.accessToken = accessToken; }
    public AccessToken getAccessToken() { return accessToken; }
}
