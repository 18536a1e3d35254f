// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): "shows" by recording the content; nothing answers
// unless a test calls the registered callback. Calls are logged (tag GameRequestDialog).
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameRequestDialog {
    public static class Result {
        private final String requestId;
        private final List<String> recipients;
        public Result(String requestId, List<String> recipients) { this.requestId = requestId; this.recipients = recipients; }
        public String getRequestId() { return requestId; }
        public List<String> getRequestRecipients() { return recipients; }
    }

    /** Records: every content shown, and the callback registered last. */
    public static final List<GameRequestContent> shown = Collections.synchronizedList(new ArrayList<>());
    public static volatile FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {}

    public boolean canShow(GameRequestContent content) { return true; }

    public void registerCallback(CallbackManager manager, FacebookCallback<Result> cb) { callback = cb; }

    public void show(GameRequestContent content) { Log.i("GameRequestDialog", "show(" + content + ")"); shown.add(content); }
}
