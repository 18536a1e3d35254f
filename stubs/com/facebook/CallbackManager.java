// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): takes activity results and handles none (no Facebook screen runs).
package com.facebook;

import android.content.Intent;
import android.util.Log;

public class CallbackManager {
    private CallbackManager() {}

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("CallbackManager", "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        return false;
    }

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }
}
