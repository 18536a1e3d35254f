// Stand-in for the Bugly crash-report SDK's log (the crash-report service it sends to can't be reached here): records what reaches it; every call is logged
// (tag BuglyLog, "method(args)", a Context shown as "context") and kept in `calls`.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class BuglyLog {
    /** Every call, as "method(args)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void log(String m, Object... a) {
        String s = m + Arrays.stream(a).map(x -> x instanceof Context ? "context" : String.valueOf(x)).collect(Collectors.joining(", ", "(", ")"));
        calls.add(s);
        Log.i("BuglyLog", s);
    }

    private BuglyLog() {}
    public static void d(String tag, String msg) { log("d", tag, msg); }
}
