// Stand-in for Firebase Cloud Messaging (the push service can't be reached here): a message holding the data
// a test gives; it has no sender and no notification part.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) { this.data = Collections.unmodifiableMap(new HashMap<>(data)); }

    public Map<String, String> getData() { return data; }
    public String getFrom() { return null; }
    public Notification getNotification() { return null; }

    public static class Notification {
        private Notification() {}
        public String getBody() { return null; }
    }
}
