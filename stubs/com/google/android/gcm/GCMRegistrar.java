// Stand-in for the GCM client library (the push service can't be reached here): keeps the flag it is given.
package com.google.android.gcm;

import android.content.Context;
import android.util.Log;

public final class GCMRegistrar {
    private static volatile boolean registeredOnServer;
    private GCMRegistrar() {}

    public static void setRegisteredOnServer(Context context, boolean flag) {
        Log.i("GCMRegistrar", "setRegisteredOnServer(context, " + flag + ")");
        registeredOnServer = flag;
    }

    public static boolean isRegisteredOnServer(Context context) { return registeredOnServer; }
}
