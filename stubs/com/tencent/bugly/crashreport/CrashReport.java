// Stand-in for the Bugly crash-report SDK (the crash-report service it sends to can't be reached here): records what reaches it; every call is logged
// (tag CrashReport, "method(args)", a Context shown as "context") and kept in `calls`.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class CrashReport {
    /** Every call, as "method(args)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The last exception posted. */
    public static volatile Throwable lastPosted;

    private static void log(String m, Object... a) {
        String s = m + Arrays.stream(a).map(x -> x instanceof Context ? "context" : String.valueOf(x)).collect(Collectors.joining(", ", "(", ")"));
        calls.add(s);
        Log.i("CrashReport", s);
    }

    private CrashReport() {}
    public static void setUserSceneTag(Context context, int tagId) { log("setUserSceneTag", context, tagId); }
    public static void putUserData(Context context, String key, String value) { log("putUserData", context, key, value); }
    public static void setUserId(String userId) { log("setUserId", userId); }
    public static void postCatchedException(Throwable thr) { lastPosted = thr; log("postCatchedException", thr); }
}
