// Stand-in for Google Play services' advertising id client: the ad service it asks can't be reached here. It holds no id
// unless a test sets one, and otherwise fails as the real one does without Play services (IOException).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import java.io.IOException;

public class AdvertisingIdClient {
    /** The id a test sets; null: Play services can't be reached. */
    public static volatile String id;

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (id == null) throw new IOException("Google Play services not available");
        return new Info(id);
    }

    public static final class Info {
        private final String id;
        Info(String id) { this.id = id; }
        public String getId() { return id; }
    }
}
