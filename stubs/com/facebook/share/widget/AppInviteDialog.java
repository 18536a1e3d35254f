// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): "shows" by recording the content; nothing answers
// unless a test calls the registered callback. It can show unless a test says the device can't. Calls are logged (tag AppInviteDialog).
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppInviteDialog {
    public static class Result {
        private final Bundle data;
        public Result(Bundle data) { this.data = data; }
        public Bundle getData() { return data; }
    }

    /** Records: every content shown, and the callback registered last. */
    public static final List<AppInviteContent> shown = Collections.synchronizedList(new ArrayList<>());
    public static volatile FacebookCallback<Result> callback;
    public static volatile boolean showable = true;

    public AppInviteDialog(Activity activity) {}

    public static boolean canShow() { return showable; }

    public void registerCallback(CallbackManager manager, FacebookCallback<Result> cb) { callback = cb; }

    public void show(AppInviteContent content) { Log.i("AppInviteDialog", "show(" + content + ")"); shown.add(content); }
}
