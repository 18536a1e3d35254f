// Stand-in for the Helpshift support SDK's Support screens (the support service it talks to can't be reached here; no screen is shown): records what reaches it; every call is logged
// (tag Support, "method(args)", a Context shown as "context") and kept in `calls`.
package com.helpshift.support;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import android.app.Activity;
import java.util.Map;
import java.util.stream.Collectors;

public final class Support {
    /** Every call, as "method(args)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The config of the last screen shown with one. */
    public static volatile Map<String, Object> lastConfig;

    private static void log(String m, Object... a) {
        String s = m + Arrays.stream(a).map(x -> x instanceof Context ? "context" : String.valueOf(x)).collect(Collectors.joining(", ", "(", ")"));
        calls.add(s);
        Log.i("Support", s);
    }

    public enum EnableContactUs { ALWAYS, AFTER_VIEWING_FAQS }

    private Support() {}
    public static void showFAQSection(Activity activity, String sectionPublishId) { log("showFAQSection", activity, sectionPublishId); }
    public static void showSingleFAQ(Activity activity, String questionPublishId) { log("showSingleFAQ", activity, questionPublishId); }
    public static void showSingleFAQ(Activity activity, String questionPublishId, Map<String, Object> config) { lastConfig = config; log("showSingleFAQ", activity, questionPublishId, config); }
    public static void showConversation(Activity activity, Map<String, Object> config) { lastConfig = config; log("showConversation", activity, config); }
    public static void showFAQs(Activity activity, Map<String, Object> config) { lastConfig = config; log("showFAQs", activity, config); }
}
