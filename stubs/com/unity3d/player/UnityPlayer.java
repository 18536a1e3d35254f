// Stand-in for the Unity player (the Unity engine itself, served by no registry and not rebuilt here): a plain FrameLayout that records what reaches it.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** Every UnitySendMessage call, as "obj, method, msg". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Context context) { super(context); addPhoneCallListener(); }

    protected void addPhoneCallListener() { Log.i("UnityPlayer", "addPhoneCallListener()"); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        Log.i("UnityPlayer", "onTouchEvent(" + event.getAction() + ")");
        return true;
    }

    public static void UnitySendMessage(String obj, String method, String msg) {
        String s = obj + ", " + method + ", " + msg;
        messages.add(s);
        Log.i("UnityPlayer", "UnitySendMessage(" + s + ")");
    }
}
