// Stand-in for the AppsFlyer attribution SDK (the attribution service it reports to can't be reached here): records what reaches it; every call is logged
// (tag AppsFlyerLib, "method(args)", a Context shown as "context") and kept in `calls`.
package com.appsflyer;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AppsFlyerLib {
    /** Every call, as "method(args)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void log(String m, Object... a) {
        String s = m + Arrays.stream(a).map(x -> x instanceof Context ? "context" : String.valueOf(x)).collect(Collectors.joining(", ", "(", ")"));
        calls.add(s);
        Log.i("AppsFlyerLib", s);
    }

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private AppsFlyerLib() {}
    public static AppsFlyerLib getInstance() { return INSTANCE; }
    public void updateServerUninstallToken(Context context, String token) { log("updateServerUninstallToken", context, token); }
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) { log("trackEvent", context, eventName, eventValues); }
}
