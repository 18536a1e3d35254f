// Stand-in for Firebase Cloud Messaging (the push service can't be reached here): a plain Service whose
// callbacks do nothing; nothing delivers tokens or messages unless a test calls them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
