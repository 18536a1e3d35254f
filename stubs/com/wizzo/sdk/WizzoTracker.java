// Stand-in for the Wizzo tracking SDK (the tracking service it reports to can't be reached here): records what reaches it; every call is logged
// (tag WizzoTracker, "method(args)", a Context shown as "context") and kept in `calls`.
package com.wizzo.sdk;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class WizzoTracker {
    /** Every call, as "method(args)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void log(String m, Object... a) {
        String s = m + Arrays.stream(a).map(x -> x instanceof Context ? "context" : String.valueOf(x)).collect(Collectors.joining(", ", "(", ")"));
        calls.add(s);
        Log.i("WizzoTracker", s);
    }

    private WizzoTracker() {}
    public static void trackEvent(Context context, String type, String key, String value) { log("trackEvent", context, type, key, value); }
    public static void event(Context context, String type, String key, String value) { log("event", context, type, key, value); }
}
