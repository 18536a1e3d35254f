// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): records login requests; no one logs in unless a test
// answers the registered callback (and sets AccessToken's current token). Calls are logged (tag LoginManager).
package com.facebook.login;

import android.app.Activity;
import android.util.Log;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    /** Every call, as "method(args)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private volatile FacebookCallback<LoginResult> callback;
    private volatile LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    private LoginManager() {}

    public static LoginManager getInstance() { return INSTANCE; }

    private static void log(String s) { calls.add(s); Log.i("LoginManager", s); }

    /** Test hook: the callback registered last (null before any). */
    public FacebookCallback<LoginResult> getCallback() { return callback; }
    public LoginBehavior getLoginBehavior() { return loginBehavior; }

    public LoginManager setLoginBehavior(LoginBehavior b) { log("setLoginBehavior(" + b + ")"); loginBehavior = b; return this; }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> cb) { log("registerCallback()"); callback = cb; }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        log("logInWithReadPermissions(context, " + permissions + ")");
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        log("logInWithPublishPermissions(context, " + permissions + ")");
    }

    public void logOut() { log("logOut()"); AccessToken.setCurrentAccessToken(null); }
}
