// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): records app events; calls are logged (tag AppEventsLogger).
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    /** Every call, as "method(args)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {}

    private static void log(String s) { calls.add(s); Log.i("AppEventsLogger", s); }

    public static AppEventsLogger newLogger(Context context) { log("newLogger(context)"); return new AppEventsLogger(); }

    public void logEvent(String eventName, Bundle parameters) { log("logEvent(" + eventName + ", " + parameters + ")"); }

    public void logPurchase(BigDecimal amount, Currency currency) { log("logPurchase(" + amount + ", " + currency + ")"); }
}
