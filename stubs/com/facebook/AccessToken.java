// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): no one is logged in unless a test sets a token.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {
    private static volatile AccessToken current;
    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Collection<String> permissions) {
        this.token = token;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static AccessToken getCurrentAccessToken() { return current; }
    public static void setCurrentAccessToken(AccessToken token) { current = token; }

    public String getToken() { return token; }
    public Set<String> getPermissions() { return permissions; }
}
