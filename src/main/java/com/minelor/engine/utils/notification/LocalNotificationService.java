/*
 * Runs a started service that takes three parallel arrays from its start intent (notification
 * texts, types and absolute fire times in milliseconds) and schedules one timer task per entry.
 * When a task fires, it posts a system notification only if the top running task does not belong
 * to the game's package. onStartCommand first checks the intent with canStartNotification and
 * tracks the latest fire time across all start commands. The task whose time reaches that maximum
 * stops the service, and onDestroy then cancels the shared timer. Returning START_REDELIVER_INTENT
 * lets the system resend the intent, and a resent intent is dropped when both stored push switches
 * are off.
 */
package com.minelor.engine.utils.notification;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import com.minelor.GamePlatformExt.MyApplication;
import com.minelor.GamePlatformExt.ResUtil;
import com.minelor.reignofwar.CustomGameActivity;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
* 本地通知服务，用于建造/战斗本地推送。
*/
public class LocalNotificationService extends Service {
    private static final String TAG = "LocalNotificationService";
    private static final boolean DEBUG = false;

    /**
     * 建造推送开关
     */
    public static final String KEY_IS_LOCAL_PUSH_BUILD = "BUILD";
    /**
     * 战斗推送开关
     */
    public static final String KEY_IS_LOCAL_PUSH_COMBAT = "COMBAT";
    /**
     * 是否在前台
     */
    public static final String KEY_IS_LOCAL_PUSH_ON_FOREGROUND = "KEY_NOTIFICATION_SERVICE_ON_FOREGROUND";
    /**
     * 推送内容
     */
    public static final String KEY_NOTIFICATION_CONTENTS = "NOTIFICATION_CONTENTS";
    /**
     * 推送类型
     */
    public static final String KEY_NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    /**
     * 推送时间
     */
    public static final String KEY_NOTIFICATION_TIMES = "NOTIFICATION_TIMES";
    /**
     * Largest fire time scheduled so far, kept across start commands; each task compares its own
     * time with it to decide whether to stop the service.
     */
    private long latestTime = 0;

    private Timer notifyTaskTimer;
    private NotificationManager notificationManager;
    private CharSequence notifyTitle;

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // If the resource lookup throws, a fixed literal title is used instead.
            notifyTitle = getText(ResUtil.getStringId(MyApplication.m_instance, "app_name"));
        } catch (Exception e) {
            notifyTitle = "Invasion";
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A false result covers a redelivered intent with both switches off or an intent
            // missing any of the three arrays; the service then stops without scheduling anything.
            boolean isLocalPushOn = canStartNotification(intent, flags);
            if (!isLocalPushOn) {
                stopSelf();
                return START_NOT_STICKY;
            }
            String[] notificationContents = intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS);
            String[] notificationTypes = intent.getStringArrayExtra(KEY_NOTIFICATION_TYPE);
            long[] notificationTimes = intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES);
            // A later start command adds its tasks to the same timer, which onDestroy cancels.
            if (notifyTaskTimer == null) {
                notifyTaskTimer = new Timer("LocalNotificationService Timer", true);
            }
            // The contents array sets the count, so the type and time arrays must be at least as
            // long; a shorter one throws, the catch below prints it, and later entries are not
            // scheduled. Example: times {1000, 5000, 3000} leave latestTime at 5000.
            for (int i = 0; i < notificationContents.length; i++) {
                long pushTime = notificationTimes[i];
                if (latestTime < pushTime) {
                    latestTime = pushTime;
                }
                Date date = new Date(pushTime);
                // A date already in the past makes the timer run the task at once. Ids are 200
                // plus the index, so a later start command reuses ids 200, 201 and so on.
                notifyTaskTimer.schedule(getTimerTask(getId(i), notificationContents[i], notificationTypes[i], pushTime), date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned even when scheduling failed partway, since the catch above only prints the
        // exception.
        return START_REDELIVER_INTENT;
    }

    /**
     * if the intent is redelivered and both push switches are off, local notification should not be displayed
     * if the intent does not carry any info, notification should not be displayed
     */
    private boolean canStartNotification(Intent intent, int flags) {
        boolean canStart = true;
        // Only redelivered intents consult the stored switches; a fresh start command skips this
        // check.
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            SharedPreferences sp = getSharedPreferences("invasion_push_sp", MODE_PRIVATE);
            if (!sp.getBoolean(KEY_IS_LOCAL_PUSH_BUILD, false) && !sp.getBoolean(KEY_IS_LOCAL_PUSH_COMBAT, false)) {
                canStart = false;
            }
        }
        // A null intent or any missing array blocks the start; the arrays are read again in
        // onStartCommand.
        if (canStart && (intent == null || intent.getStringArrayExtra(KEY_NOTIFICATION_CONTENTS) == null
                || intent.getStringArrayExtra(KEY_NOTIFICATION_TYPE) == null || intent.getLongArrayExtra(KEY_NOTIFICATION_TIMES) == null)) {
            canStart = false;
        }
        return canStart;
    }

    private TimerTask getTimerTask(final int id, final String notificationContent, final String pnType, final long time) {
        return new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's daemon thread. Each early return below also skips the stop
                // check at the end.
                ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager == null) {
                    return;
                }
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
                if (runningTaskInfos == null || runningTaskInfos.size() == 0) {
                    return;
                }
                ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos.get(0);
                if (runningTaskInfo == null) {
                    return;
                }
                ComponentName componentName = runningTaskInfo.topActivity;
                if (componentName == null) {
                    return;
                }
                String packageName = componentName.getPackageName();
                if (CustomGameActivity.class.getPackage() == null) {
                    return;
                }
                String name = CustomGameActivity.class.getPackage().getName();
                // The top activity's package name is compared with the Java package name of
                // CustomGameActivity; the notification is posted only when they differ or the name
                // is empty.
                if (TextUtils.isEmpty(packageName) ||
                        !packageName.equals(name)) {
                    try {
                        notificationManager.notify(id,
                                NotificationUtils.generateNotification(getApplicationContext(), notificationContent, null, null, time, pnType, id));
                    } catch (ExceptionInInitializerError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Only the task holding the latest time stops the service. Example: with tasks at
                // 1000 and 5000, the 1000 task leaves the service running and the 5000 task stops
                // it.
                if (time >= latestTime) {
                    stopSelf();
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (notifyTaskTimer != null) {
            // Cancel drops every pending task; clearing the field makes the next onStartCommand
            // create a fresh timer.
            notifyTaskTimer.cancel();
            notifyTaskTimer.purge();
            notifyTaskTimer = null;
        }
        super.onDestroy();
    }

    /**
     * notification id of a local push: its index offset by 200
     */
    private int getId(int i) {
        // Example: index 0 gives id 200, index 2 gives 202.
        return 200 + i;
    }
}
