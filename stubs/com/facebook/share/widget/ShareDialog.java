// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): "shows" by recording the content; nothing answers
// unless a test calls the registered callback. Calls are logged (tag ShareDialog).
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog {
    /** Records: every content shown, and the callback registered last. */
    public static final List<ShareLinkContent> shown = Collections.synchronizedList(new ArrayList<>());
    public static volatile FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {}

    public void registerCallback(CallbackManager manager, FacebookCallback<Sharer.Result> cb) { callback = cb; }

    public void show(ShareLinkContent content) { Log.i("ShareDialog", "show(" + content + ")"); shown.add(content); }
}
