// Stand-in for the Umeng analytics SDK (the analytics service it reports to can't be reached here): records what reaches it; every call is logged
// (tag MobclickAgent, "method(args)", a Context shown as "context") and kept in `calls`.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class MobclickAgent {
    /** Every call, as "method(args)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void log(String m, Object... a) {
        String s = m + Arrays.stream(a).map(x -> x instanceof Context ? "context" : String.valueOf(x)).collect(Collectors.joining(", ", "(", ")"));
        calls.add(s);
        Log.i("MobclickAgent", s);
    }

    private MobclickAgent() {}
    public static void onEvent(Context context, String eventId, String label) { log("onEvent", context, eventId, label); }
}
