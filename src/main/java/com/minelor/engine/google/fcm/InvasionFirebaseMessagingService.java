package com.minelor.engine.google.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.minelor.engine.utils.notification.NotificationUtils;
import com.minelor.engine.utils.system.DebugUtil;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class InvasionFirebaseMessagingService extends FirebaseMessagingService {

    public static Boolean foreground = false;
    private static final String TAG = "InvasionFirebaseMessagingService";
    private final  String regex_pic = "http.*(\\.gif|\\.jpg|\\.png)";

    @Override
    public void onNewToken(String refreshedToken) {
        DebugUtil.LogDebug(TAG, "FirebaseInstanceId token " + refreshedToken);
        // commit writes synchronously, so the token is stored before Unity or AppsFlyer are told.
        // A null or empty token is still stored but is not forwarded.
        SharedPreferences sharedPreferences = getSharedPreferences("com.google.android.fcm", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("fcmtoken", refreshedToken).commit();
        if (refreshedToken != null && !refreshedToken.isEmpty()) {
            UnityPlayer.UnitySendMessage("swf2D", "OnCommandFromJava", "SET_PUSH_TOKEN+++++" + refreshedToken);
            AppsFlyerLib.getInstance().updateServerUninstallToken(this.getApplicationContext(), refreshedToken);
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        DebugUtil.LogDebug(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            DebugUtil.LogDebug(TAG, "Message data payload: " + remoteMessage.getData());
            sendNotification(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            DebugUtil.LogDebug(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Forwards the cached token to Unity and AppsFlyer. When none is cached it fetches one
     * instead; that path finishes later, and on failure nothing is stored or forwarded.
     */
    public static void sendTokenToServer(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.fcm", Context.MODE_PRIVATE);
        String fcmtoken = sharedPreferences.getString("fcmtoken", "");
        DebugUtil.LogDebug(TAG, "getSharedPreferences fcmtoken " + fcmtoken);
        if (fcmtoken == null || fcmtoken.isEmpty()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        DebugUtil.LogDebug(TAG, "Fetching FCM registration token failed" + task.getException());
                        return;
                    }
                    // Get new FCM registration token
                    String token = task.getResult();
                    DebugUtil.LogDebug(TAG, "fcmtoken = " + token);
                    SharedPreferences sharedPreferences = context.getSharedPreferences("com.google.android.fcm", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putString("fcmtoken", token).commit();
                    // Same "SET_PUSH_TOKEN+++++" message as onNewToken, so Unity receives one
                    // format from either path.
                    UnityPlayer.UnitySendMessage("swf2D", "OnCommandFromJava", "SET_PUSH_TOKEN+++++" + token);
                    AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
                }
            });
        } else {
            UnityPlayer.UnitySendMessage("swf2D", "OnCommandFromJava", "SET_PUSH_TOKEN+++++" + fcmtoken);
            AppsFlyerLib.getInstance().updateServerUninstallToken(context, fcmtoken);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param data FCM message body received.
     */
    private void sendNotification(Map<String, String> data) {
        DebugUtil.LogWarn(TAG, "sendNotification 11");
        // While foreground is true no notification is shown and the data is dropped.
        if (foreground) {
            DebugUtil.LogWarn(TAG, "Game is running");
        } else {
            DebugUtil.LogWarn(TAG, "sendNotification 16");
            // Any failure while building or posting is logged, so a malformed payload does not
            // escape the service.
            try {

                // Uptime in ms truncated to int: distinct per millisecond, but past 2^31 ms (about
                // 24.8 days) the id wraps to negative values.
                int notificationId = (int) SystemClock.elapsedRealtime();
                String msg = "";
                String url = "";
                String sound = "";
                // Missing keys stay empty strings. message and url pass through decodeData; sound
                // and push_type are used raw.
                if (data.get("message") != null) {
                    msg = NotificationUtils.decodeData(data.get("message"));
                }
                if (data.get("url") != null) {
                    url = NotificationUtils.decodeData(data.get("url"));
                }
                if (data.get("sound") != null) {
                    sound = data.get("sound");
                }
                String push_type = "";
                if (data.get("push_type") != null) {
                    push_type = data.get("push_type");
                }
                long stamp = System.currentTimeMillis();
                DebugUtil.LogWarn(TAG, "sendNotification 17");
                Notification notification = NotificationUtils.generateNotification(this.getApplicationContext(), msg, url, sound, stamp, push_type, notificationId);
                // When generateNotification returns null, nothing is posted.
                if (null != notification) {
                    DebugUtil.LogWarn(TAG, "sendNotification OOOOOOOOOOOOK");
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(notificationId, notification);
                }

            } catch (Exception e) {
                DebugUtil.LogException(TAG, e);
            }

        }
    }
}
