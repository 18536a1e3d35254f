// Stand-in for the Google AdWords conversion-tracking SDK (the ad-tracking service it reports to can't be reached here): records what reaches it; every call is logged
// (tag AdWordsConversionReporter, "method(args)", a Context shown as "context") and kept in `calls`.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class AdWordsConversionReporter {
    /** Every call, as "method(args)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void log(String m, Object... a) {
        String s = m + Arrays.stream(a).map(x -> x instanceof Context ? "context" : String.valueOf(x)).collect(Collectors.joining(", ", "(", ")"));
        calls.add(s);
        Log.i("AdWordsConversionReporter", s);
    }

    private AdWordsConversionReporter() {}
    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean repeatable) {
        log("reportWithConversionId", context, conversionId, label, value, repeatable);
    }
}
