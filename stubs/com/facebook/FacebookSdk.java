// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): records initialisation.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private FacebookSdk() {}
    public static void sdkInitialize(Context context) { Log.i("FacebookSdk", "sdkInitialize(context)"); }
}
