// Stand-in for the Flurry analytics SDK (the analytics service it reports to can't be reached here): records what reaches it; every call is logged
// (tag FlurryAgent, "method(args)", a Context shown as "context") and kept in `calls`.
package com.flurry.android;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class FlurryAgent {
    /** Every call, as "method(args)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void log(String m, Object... a) {
        String s = m + Arrays.stream(a).map(x -> x instanceof Context ? "context" : String.valueOf(x)).collect(Collectors.joining(", ", "(", ")"));
        calls.add(s);
        Log.i("FlurryAgent", s);
    }

    private FlurryAgent() {}
    public static void onError(String errorId, String message, String errorClass) { log("onError", errorId, message, errorClass); }
    public static void logEvent(String eventId, Map<String, String> parameters) { log("logEvent", eventId, parameters); }
}
