// Stand-in for Firebase Cloud Messaging (the push service can't be reached here): there is no token unless a
// test sets one, so getToken fails otherwise.
package com.google.firebase.messaging;

import android.util.Log;
import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static volatile String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    /** Test hook: the token getToken answers with (null: getToken fails). */
    public static void setToken(String t) { token = t; }

    public Task<String> getToken() {
        Log.i("FirebaseMessaging", "getToken()");
        String t = token;
        return t != null ? Task.forResult(t) : Task.forException(new IllegalStateException("no FCM token (stand-in)"));
    }
}
