// Stand-in for the Facebook Android SDK (outside code, not served by any registry): records initialisation.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private FacebookSdk() {}
    public static void sdkInitialize(Context context) { Log.i("FacebookSdk", "sdkInitialize(context)"); }
}
