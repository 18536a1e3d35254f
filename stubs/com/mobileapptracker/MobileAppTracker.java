// Stand-in for the MobileAppTracker (MAT) ad-tracking SDK (the ad-tracking service it reports to can't be reached here): records what reaches it; every call is logged
// (tag MobileAppTracker, "method(args)", a Context shown as "context") and kept in `calls`.
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class MobileAppTracker {
    /** Every call, as "method(args)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void log(String m, Object... a) {
        String s = m + Arrays.stream(a).map(x -> x instanceof Context ? "context" : String.valueOf(x)).collect(Collectors.joining(", ", "(", ")"));
        calls.add(s);
        Log.i("MobileAppTracker", s);
    }

    private static final MobileAppTracker INSTANCE = new MobileAppTracker();
    private MobileAppTracker() {}
    public static MobileAppTracker getInstance() { return INSTANCE; }
    public void measureAction(String eventName) { log("measureAction", eventName); }
}
