/*
 * Keeps a static map of pending local pushes, turns it into the parallel-array intent that
 * LocalNotificationService reads, and starts or stops that service from the game activity.
 * generateNotification builds the system Notification for both local and remote pushes. It adds
 * each text to the static msgs list, shows the whole list in one inbox-style notification, and
 * registers a receiver that empties the list when the user clears it. onMessageImpl handles
 * incoming push intents: it Base64-decodes the message and URL, drops the push when the app's
 * package has the top task, and otherwise opens a dialog activity or posts a notification. init
 * must run before the map is used, and purge sets it back to null.
 */
package com.minelor.engine.utils.notification;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.minelor.GamePlatformExt.MyApplication;
import com.minelor.GamePlatformExt.ResUtil;
import com.minelor.engine.GameActivity;
import com.minelor.engine.google.fcm.GCMMessageActivity;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.system.DebugUtil;
import com.minelor.reignofwar.CustomGameActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class NotificationUtils {
	private static final String TAG = "NotificationUtils";
	private static final boolean DEBUG = false;

	// 收到的推送消息的Intent extra键
	public static final String PUSH_KEY_MESSAGE = "message";
	public static final String PUSH_KEY_PROJECT = "project";
	public static final String PUSH_KEY_URL = "url";
	public static final String PUSH_KEY_SOUND = "sound";
	public static final String PUSH_KEY_NEED_ALERT = "need_alert";
	public static final String PUSH_KEY_TYPE = "push_type";

	/**
	 * Keyed by notification text, so adding the same text twice keeps only the last entry; each
	 * value holds the fire time and type at the indexes below.
	 */
	private static HashMap<String, String[]> localPushInfoMap;
	private static final int PN_INDEX_FIRE_TIME = 0;
	private static final int PN_INDEX_ID = 1;
	private static final int PN_INDEX_MAX = 2;
	
	/**
	 * Lines of the inbox notification, added in each generateNotification call and emptied only by
	 * clearNotification; Vector synchronizes each single call.
	 */
	public static Vector<String> msgs = new Vector<String>();
	private static final String CHANNEL_ID = "CHANNEL_ID_MINELOR_INVASION_ANDROID_ME";

	public static void init() {
		// Each init makes a new map, dropping any pushes added before it.
		localPushInfoMap = new HashMap<String, String[]>();
		initJNI();
	}
	
	public static void cancelAllLocalPush() {
		// Synchronizes on the map itself, so it throws if init has not run or purge has set the
		// map to null.
		synchronized (localPushInfoMap) {
			localPushInfoMap.clear();
		}
	}
	
	/**
	 * The stored value is later used by the service as an absolute Date in milliseconds, so
	 * callers pass a fire time, not a relative delay.
	 */
	public static void addLocalPush(String content, long delay, String type) {
		String[] pushInfo = new String[PN_INDEX_MAX];
		pushInfo[PN_INDEX_FIRE_TIME] = Long.toString(delay);
		pushInfo[PN_INDEX_ID] = type;
		localPushInfoMap.put(content, pushInfo);
	}

	/**
	 * Keys other than the two switch names are ignored.
	 */
	public static void setLocalPushSwitch(String key, boolean isOn) {
		if(key.equals(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD)) {
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, isOn);
		} else if(key.equals(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT)) {
			DataUtils.saveBooleanValue(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, isOn);
		}
	}
	
	public static void startLocalPushService() {
		Intent localIntent = getStartLocalPushIntent();
		if (localIntent != null) {
			try {
				// Any exception from startService is only printed.
				GameActivity.gameActivity.startService(localIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Intent getStartLocalPushIntent() {

		if (localPushInfoMap == null) {
			return null;
		}

		// An intent is built only when at least one push is pending and at least one of the two
		// switches is on; otherwise null is returned and startLocalPushService does nothing.
		if (!localPushInfoMap.isEmpty()
				&& (DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, false)
				|| DataUtils.getSharedPreferences().getBoolean(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, false))) {

			Intent localIntent = new Intent(GameActivity.gameActivity, LocalNotificationService.class);
			try {
				synchronized (localPushInfoMap) {
					// HashMap order is unspecified, so which push gets which index, and so which
					// notification id 200 plus index, can change between calls.
					int size = localPushInfoMap.keySet().size();
					String[] notificationContents = new String[size];
					String[] notificationTypes = new String[size];
					long[] notificationTimes = new long[size];
					Iterator<String> it = localPushInfoMap.keySet().iterator();
					int i = 0;
					while (it.hasNext()) {
						String key = it.next();
						String[] pushInfo = localPushInfoMap.get(key);
						notificationContents[i] = key;
						notificationTypes[i] = pushInfo[PN_INDEX_ID];
						// A stored time that is not a number throws; the catch below prints it and
						// null is returned.
						notificationTimes[i] = Long.valueOf(pushInfo[PN_INDEX_FIRE_TIME]);
						i++;
					}
					localIntent.putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, notificationContents);
					localIntent.putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, notificationTimes);
					localIntent.putExtra(LocalNotificationService.KEY_NOTIFICATION_TYPE, notificationTypes);
					return localIntent;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}
	
	public static void stopLocalPushService() {
		// Cancels every notification this app is showing, remote pushes included, before stopping
		// the service; onDestroy then cancels the pending timer tasks.
		NotificationManager mNotificationMgr = (NotificationManager) GameActivity.gameActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationMgr != null) {
			try {
				mNotificationMgr.cancelAll();
			} catch (Exception e) {
				DebugUtil.LogException(TAG, e);
			}
		}

		Intent service = new Intent(GameActivity.gameActivity, LocalNotificationService.class);
		GameActivity.gameActivity.stopService(service);
	}


    /**
     * 创建提示对话框
     */
    public static AlertDialog createAlertDialog(Context context, String text, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(Html.fromHtml(text))
				.setCancelable(false);

		// A non-blank URL gives an ok button that opens it and a no button that only dismisses;
		// otherwise there is a single ok button.
		if (url != null && url.trim().length() != 0) {
			builder.setPositiveButton(ResUtil.getStringId(context, "ok"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							try {
								context.startActivity(intent);
							} catch (Exception e) {
								DebugUtil.LogException(TAG, e);
							}
						}
					}).setNegativeButton(ResUtil.getStringId(context, "no"),
					null);
		} else {
			builder.setPositiveButton(ResUtil.getStringId(context, "ok"), null);
		}

		return builder.create();
	}

	/**
	 * Shared by every notification; after one clear it unregisters itself, so the next
	 * generateNotification registers it again.
	 */
	public static final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NotificationUtils.clearNotification();
			// If registered, unregister it here.
			if (receiverTag) {
				try {
					context.unregisterReceiver(this);
				} catch (Exception e) {
				}
				receiverTag = false;
			}
		}
	};

	public static Class GetPushClass() {
		return CustomGameActivity.class;
	}

	/**
	 * Tracks registration so the receiver is not registered twice; it is reset by onReceive after
	 * unregistering.
	 */
	private static boolean receiverTag = false; // Whether the receiver is registered

	public static final String NOTIFICATION_CLEAR_ACTION = "NOTIFICATION_CLEAR";

	public static void clearNotification() {
		msgs.clear();
	}

	/**
	 * 创建通知
	 */
	public static Notification generateNotification(Context context,
													String text, String url, String sound, long remoteNotificationTime,
													String pushType, int notificationId) {
		// Both branches below cancel all of this app's notifications and then post one summary
		// whose lines are every text in msgs. Example: after two pushes, msgs holds both texts and
		// the number shown is 2.
		int iconId = ResUtil.getDrawableId(context, "icon");

		Spanned htmlText = Html.fromHtml(text);

		Intent intent = new Intent();
		// With no URL the tap opens the game activity, reusing it if it is already on top;
		// otherwise it opens the URL.
		if (url == null || url.trim().length() == 0) {
			intent = new Intent(context, GetPushClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
		}
		if(pushType != null){
			intent.putExtra(PUSH_KEY_TYPE,pushType);
		}
		// A null or non-numeric type gives request code 0. Extras do not distinguish
		// PendingIntents, so a matching earlier one is updated with this push_type.
		int requestCode;
		try{
			// Example: type "3" gives request code 3, while "build" or null gives 0.
			requestCode = Integer.parseInt(pushType);
		}catch(NumberFormatException e){
			requestCode = 0;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode,
				intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		// Fired when the user clears the notification; the receiver registered just below listens
		// for this action on the application context.
		Intent deleteIntent = new Intent("com.minelor.engine.NOTIFICATION_CLEAR");
		PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context,
				0, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
		// The receiver empties the inbox lines when the notification is cleared, also with no activity.
		if (!receiverTag) {
			IntentFilter filter = new IntentFilter(deleteIntent.getAction());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.getApplicationContext().registerReceiver(receiver, filter);
			}
			receiverTag = true;
		}

		Uri uri = null;
		// A name like "alarm.wav" becomes the raw resource "alarm"; null or "default" leaves uri
		// null so the default sound is used. A name starting with a dot is kept whole.
		if(sound != null && !sound.equals("default")) {
			int index = sound.indexOf(".");
			if(index > 0) {
				sound = sound.substring(0, index);
			}
			try {
				int id = ResUtil.getRawId(MyApplication.m_instance, sound);
				uri = Uri.parse("android.resource://"+context.getPackageName()+"/"+id);
			} catch (Exception e) {
				uri = null;
			}
		}

		// From Android 8 the sound, lights and vibration come from the notification channel; older
		// versions set them on the builder in the else branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationMgr != null) {
				try {
					mNotificationMgr.cancelAll();
				} catch (Exception e) {
					DebugUtil.LogException(TAG, e);
				}
			}

			msgs.add(text);

			Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
			inboxStyle.setBigContentTitle(context.getString(ResUtil.getStringId(context, "app_name")));

			for (int i = 0; i < msgs.size(); i++) {
				inboxStyle.addLine(msgs.get(i));
			}
			String channelID = CHANNEL_ID;
			String channelName = context.getString(ResUtil.getStringId(context, "app_name"));
			DebugUtil.LogDebug(TAG, "generateNotification channelID: " + channelID);
			DebugUtil.LogDebug(TAG, "generateNotification channelName: " + channelName);
			// The channel ID is a non-empty constant, so only an empty app name returns null here;
			// callers then pass null to notify, which throws inside their catch blocks.
			if (TextUtils.isEmpty(channelID) || TextUtils.isEmpty(channelName)) {
				return null;
			}
			NotificationChannel channel = new NotificationChannel(channelID,
					channelName, NotificationManager.IMPORTANCE_HIGH);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);
			channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			// Lowers the importance given in the constructor, so the channel is created at default
			// importance.
			channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound((uri != null ? uri : Settings.System.DEFAULT_NOTIFICATION_URI), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
			// Creating a channel whose ID already exists does not change its sound or vibration,
			// so the settings from the first creation stay.
			mNotificationMgr.createNotificationChannel(channel);

	    	Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);
			Notification.Builder builder = new Notification.Builder(context, channelID)
					.setSmallIcon(ResUtil.getDrawableId(context, "notification_icon"))
					.setLargeIcon(largeIcon)
					.setContentTitle(context.getString(ResUtil.getStringId(context, "app_name")))
					.setContentText(htmlText)
					.setContentIntent(contentIntent)
		            .setNumber(msgs.size())
					.setWhen(remoteNotificationTime)
		            .setDeleteIntent(deletePendingIntent)
		            .setStyle(inboxStyle);

			return builder.build();
		}else {
			NotificationManager mNotificationMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationMgr != null) {
				try {
					mNotificationMgr.cancelAll();
				} catch (Exception e) {
					DebugUtil.LogException(TAG, e);
				}
			}

			msgs.add(text);

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.setBigContentTitle(context.getString(ResUtil.getStringId(context, "app_name")));

			for (int i = 0; i < msgs.size(); i++) {
				inboxStyle.addLine(msgs.get(i));
			}

	    	Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);
			// The builder has no channel here; a custom sound below replaces the default sound and
			// keeps the default vibration.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
					.setSmallIcon(ResUtil.getDrawableId(context, "notification_icon"))
					.setLargeIcon(largeIcon)
					.setContentTitle(context.getString(ResUtil.getStringId(context, "app_name")))
					.setContentText(htmlText)
					.setContentIntent(contentIntent)
		            .setNumber(msgs.size())
					.setWhen(remoteNotificationTime)
		            .setLights(Color.RED, 1000, 500)
		            .setDeleteIntent(deletePendingIntent)
		            .setStyle(inboxStyle);

			if(uri != null) {
				builder.setDefaults(Notification.DEFAULT_VIBRATE).setSound(uri);
			}

			return builder.build();
		}
	}

	/**
	 * Queues the native release on the GL thread and on the GL view, whichever exist, so it may be
	 * queued twice. It synchronizes on the map, so it throws if the map is already null.
	 */
	public static void purge() {
		// Release native resources on the GL thread.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				releaseJNI();
			}
		};

		if (GameActivity.gameActivity != null) {
			if (GameActivity.gameActivity.uGLThread != null) {
				GameActivity.gameActivity.uGLThread.queueEvent(runnable);
			}
			if (GameActivity.gameActivity.mGLView != null) {
				GameActivity.gameActivity.mGLView.queueEvent(runnable);
			}
		}

		synchronized (localPushInfoMap) {
			if (localPushInfoMap.size() > 0) {
				localPushInfoMap.clear();
			}
			// After this, getStartLocalPushIntent returns null, and the other map methods throw
			// until init runs again.
			localPushInfoMap = null;
		}
	}

	public static void onMessageImpl(Context context, Context activityContext, Intent intent) {
		String text = intent.getStringExtra(PUSH_KEY_MESSAGE);
		// The project value is read and not used.
		intent.getStringExtra(PUSH_KEY_PROJECT);

		if (TextUtils.isEmpty(text))
			return;
		String url = intent.getStringExtra(PUSH_KEY_URL);
		String sound = intent.getStringExtra(PUSH_KEY_SOUND);
		String needAlert = intent.getStringExtra(PUSH_KEY_NEED_ALERT);
		String pushType = intent.getStringExtra(PUSH_KEY_TYPE);

		// Text that does not decode becomes an empty string, and that empty text is still shown.
		String textStr = decodeData(text);
		String urlStr = url == null ? null : decodeData(url);

		ActivityManager activityManager = (ActivityManager) activityContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
					.getRunningTasks(1);
			if (runningTaskInfos != null && runningTaskInfos.size() != 0) {
				ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos
						.get(0);
				if (runningTaskInfo != null) {
					ComponentName componentName = runningTaskInfo.topActivity;
					if (componentName != null) {
						String topActivityPackageName = componentName
								.getPackageName();
						String activityContextPackageName = activityContext
								.getPackageName();
						// The push is dropped when the package of the top task equals the activity
						// context's package.
						if (!TextUtils.isEmpty(topActivityPackageName)
								&& topActivityPackageName
										.equals(activityContextPackageName)) {
							return;
						}

						// Only a need_alert value of "true", in any case, opens the dialog
						// activity; any other value posts a notification.
						if (needAlert != null
								&& Boolean.parseBoolean(needAlert)) {
							Intent i = new Intent(context, GCMMessageActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra(PUSH_KEY_MESSAGE, textStr);
							if(urlStr != null) {
								i.putExtra(PUSH_KEY_URL, urlStr);
							}
							context.startActivity(i);
						} else {
							try {
								// Uptime in milliseconds cast to int, so pushes received at
								// different moments get different ids.
								int notificationID = (int) SystemClock.elapsedRealtime();

								Notification notification = generateNotification(
										context, textStr, urlStr, sound,
										System.currentTimeMillis(), pushType,
										notificationID);

								NotificationManager notificationManager = (NotificationManager) activityContext
										.getSystemService(Context.NOTIFICATION_SERVICE);

								notificationManager.notify(notificationID,
										notification);
							} catch (ExceptionInInitializerError e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Decodes Base64 with default flags and reads the bytes as UTF-8; on a decoding failure it
	 * logs and returns an empty string.
	 */
	public static String decodeData(String data) {
		String dataStr = "";
		try {
			byte[] array = Base64.decode(data, Base64.DEFAULT);
			dataStr = new String(array, "UTF-8");
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
		return dataStr;
	}

	/**
	 * Implemented in native code: init calls initJNI, and purge queues releaseJNI on the GL
	 * thread.
	 */
	private static native void initJNI();

	private static native void releaseJNI();

}
