/*
 * Exercises the game's push handling on the game started by the base class. It covers local
 * notifications scheduled through CommonUtils and posted by LocalNotificationService, FCM messages
 * and tokens, push intents that open a dialog activity or post a notification, and GCM
 * registration. Setup makes another app the top task, because the tests show that nothing is
 * posted while the game's own package is on top. Posted notifications are read back through the
 * shadowed NotificationManager, and started services and activities through the shadows of the
 * activity and application.
 */
package com.minelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.minelor.engine.google.fcm.GCMMessageActivity;
import com.minelor.engine.google.fcm.InvasionFirebaseMessagingService;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.notification.LocalNotificationService;
import com.minelor.engine.utils.notification.NotificationUtils;
import com.minelor.reignofwar.CustomGameActivity;
import com.unity3d.player.UnityPlayer;
import com.appsflyer.AppsFlyerLib;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

public class NotificationTest extends GameTestBase {
	private NotificationManager nm;

	@Before
	public void setUpNotifications() {
		nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes notifications the game keeps, so each test starts from an empty inbox.
		NotificationUtils.clearNotification();
		ReflectionHelpers.setStaticField(NotificationUtils.class, "receiverTag", false); // each test has a new application
		// With another app on top, the game counts as being in the background.
		topTask("com.other.app");
	}

	private void topTask(String pkg) {
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.topActivity = new ComponentName(pkg, pkg + ".Main");
		// Replaces the running task list with this single task, whose top activity lives in pkg.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(info));
	}

	private static String b64(String s) {
		// Push fields travel Base64 encoded; NO_WRAP keeps the result on one line.
		return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
	}

	private static String lines(Notification n) {
		// Gives the inbox lines joined as "[a, b]", or "null" when the notification has none.
		return Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private Notification only() {
		// Fails unless exactly one notification is posted.
		assertEquals(1, shadowOf(nm).size());
		return shadowOf(nm).getAllNotifications().get(0);
	}

	/** Starts the service the game asked for, as the system does, and waits until it stops itself. */
	private LocalNotificationService runService(Intent intent, int flags) throws InterruptedException {
		ServiceController<LocalNotificationService> sc = Robolectric.buildService(LocalNotificationService.class, intent).create();
		sc.startCommand(flags, 1);
		// The service may stop itself after startCommand returns, so this waits up to 100 rounds
		// of 50 ms.
		for (int i = 0; i < 100 && !shadowOf(sc.get()).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
		return sc.get();
	}

	private void fcm(String message, String pushType) {
		// Builds the data map of an FCM message: message and url Base64 encoded with url empty,
		// plus push type and sound as given.
		Map<String, String> data = new HashMap<String, String>();
		data.put("message", b64(message));
		data.put("url", b64(""));
		data.put("push_type", pushType);
		data.put("sound", "default");
		Robolectric.setupService(InvasionFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
	}

	@Test
	public void localPushesArePostedAtTheirTimesByTheService() throws Exception {
		// Schedules two pushes: the first at time 0 with push type 5, the second at time 400.
		CommonUtils.addLocalNotification("{\"num\":2,\"nts\":[{\"content\":\"Build done\",\"time\":0,\"pushType\":\"5\"},"
				+ "{\"content\":\"Troops back\",\"time\":400}]}");
		NotificationUtils.startLocalPushService();
		// startLocalPushService asks the system to start the service, and the intent it used is
		// reused to run the service here.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(LocalNotificationService.class.getName(), started.getComponent().getClassName());
		runService(started, 0);
		String[] contents = started.getStringArrayExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS);
		int last = Arrays.asList(contents).indexOf("Troops back");
		// Notification ids are 200 plus the content's position: if "Troops back" is at position 1,
		// the id is 201.
		Notification n = shadowOf(nm).getNotification(200 + last);
		// The later notification lists both texts, the earlier push included.
		assertEquals("[Build done, Troops back]", lines(n));

		NotificationUtils.stopLocalPushService();
		// Stopping the service also cancels what it posted.
		assertEquals(0, shadowOf(nm).size());
		assertEquals(LocalNotificationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());

		// the game on top: nothing is posted, the service still stops after the latest
		topTask(activity.getPackageName());
		runService(started, 0);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void stoppedServicePostsNoPushOfAnEarlierStart() throws Exception {
		CommonUtils.addLocalNotification("{\"num\":1,\"nts\":[{\"content\":\"Build done\",\"time\":300}]}");
		NotificationUtils.startLocalPushService();
		ServiceController<LocalNotificationService> sc = Robolectric.buildService(LocalNotificationService.class,
				shadowOf(activity).getNextStartedService()).create();
		// Two starts with ids 1 and 2 reach one service, which is then destroyed before the push
		// is due.
		sc.startCommand(0, 1);
		sc.startCommand(0, 2);
		sc.destroy();
		// Sleeps twice the push's time of 300, so a push still scheduled would have been posted.
		Thread.sleep(600);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void localPushSwitchesOffStartNoService() throws Exception {
		CommonUtils.addLocalNotification("{\"num\":1,\"nts\":[{\"content\":\"Build done\",\"time\":0}]}");
		// With only the build switch off, a start still happens.
		NotificationUtils.setLocalPushSwitch(LocalNotificationService.KEY_IS_LOCAL_PUSH_BUILD, false);
		NotificationUtils.startLocalPushService();
		Intent started = shadowOf(activity).getNextStartedService();
		assertNotNull(started);
		NotificationUtils.setLocalPushSwitch(LocalNotificationService.KEY_IS_LOCAL_PUSH_COMBAT, false);
		NotificationUtils.startLocalPushService();
		// With both switches off, no service is started.
		assertNull(shadowOf(activity).getNextStartedService());
		// a redelivered start with both switches off schedules nothing
		runService(started, Service.START_FLAG_REDELIVERY);
		// The short sleep gives a late post time to show up.
		Thread.sleep(100);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void fcmTokenIsStoredAndHandedToUnityAndAppsFlyer() {
		UnityPlayer.messages.clear();
		AppsFlyerLib.calls.clear();
		InvasionFirebaseMessagingService.sendTokenToServer(activity); // none stored, none fetched
		FirebaseMessaging.setToken("tok0");
		InvasionFirebaseMessagingService.sendTokenToServer(activity); // fetched and stored
		// Lets work the token send posted to the main looper run before the later calls.
		ShadowLooper.idleMainLooper();
		FirebaseMessaging.setToken(null);
		InvasionFirebaseMessagingService.sendTokenToServer(activity); // the stored one
		Robolectric.setupService(InvasionFirebaseMessagingService.class).onNewToken("tok1");
		// onNewToken overwrites the stored token in the com.google.android.fcm preferences.
		assertEquals("tok1", activity.getSharedPreferences("com.google.android.fcm", Context.MODE_PRIVATE).getString("fcmtoken", null));
		String u = "swf2D, OnCommandFromJava, SET_PUSH_TOKEN+++++", a = "updateServerUninstallToken(context, ";
		// Three sends reached Unity, tok0 twice and tok1 once, so the first call without any token
		// sent nothing.
		assertEquals("[" + u + "tok0, " + u + "tok0, " + u + "tok1]", UnityPlayer.messages.toString());
		// AppsFlyer got the same three tokens in the same order.
		assertEquals("[" + a + "tok0), " + a + "tok0), " + a + "tok1)]", AppsFlyerLib.calls.toString());
	}

	@Test
	public void pushIntentOpensDialogActivityOrPostsNotification() {
		Intent push = new Intent();
		push.putExtra(NotificationUtils.PUSH_KEY_MESSAGE, b64("Gift waiting"));
		push.putExtra(NotificationUtils.PUSH_KEY_URL, b64("http://localhost/gift"));
		// PUSH_KEY_NEED_ALERT set to "true" makes the push open GCMMessageActivity instead of
		// posting a notification.
		push.putExtra(NotificationUtils.PUSH_KEY_NEED_ALERT, "true");
		NotificationUtils.onMessageImpl(activity.getApplication(), activity, push);
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(GCMMessageActivity.class.getName(), started.getComponent().getClassName());
		// The activity gets the message already decoded from Base64.
		assertEquals("Gift waiting", started.getStringExtra(NotificationUtils.PUSH_KEY_MESSAGE));

		ActivityController<GCMMessageActivity> dc = Robolectric.buildActivity(GCMMessageActivity.class, started).setup();
		// The positive button opens the decoded URL with ACTION_VIEW and finishes the dialog
		// activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent view = shadowOf(dc.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/gift", view.getDataString());
		assertTrue(dc.get().isFinishing());

		dc = Robolectric.buildActivity(GCMMessageActivity.class, started).setup();
		// The negative button only finishes the activity and starts nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(dc.get()).getNextStartedActivity());
		assertTrue(dc.get().isFinishing());

		// Without the alert extra, the push becomes a posted notification holding the decoded
		// message.
		push.removeExtra(NotificationUtils.PUSH_KEY_NEED_ALERT);
		NotificationUtils.onMessageImpl(activity.getApplication(), activity, push);
		assertEquals("Gift waiting", text(only()));
		// nothing while the game is on top or without text
		topTask(activity.getPackageName());
		NotificationUtils.onMessageImpl(activity.getApplication(), activity, push);
		topTask("com.other.app");
		push.putExtra(NotificationUtils.PUSH_KEY_MESSAGE, "");
		NotificationUtils.onMessageImpl(activity.getApplication(), activity, push);
		// Still one notification: neither the call with the game on top nor the one with an empty
		// message posted anything.
		assertEquals(1, shadowOf(nm).size());
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
	}

	@Test
	public void fcmPushShownInBackgroundItsTapReachesEngineOnceAndClearEmptiesInbox() throws Exception {
		fcm("Hidden", "1"); // the game is in the foreground
		assertEquals(0, shadowOf(nm).size());
		controller.pause();
		// After the pause the game is in the background, so pushes are posted and gathered into
		// one inbox notification.
		fcm("First", "attack");
		fcm("Second", "gift");
		Notification n = only();
		assertEquals("[First, Second]", lines(n));
		// Tapping the notification would start CustomGameActivity with this saved intent.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(CustomGameActivity.class.getName(), tap.getComponent().getClassName());
		controller.newIntent(tap);
		controller.resume();
		// Asked twice, the engine gets the tapped push's type, the latest "gift", on the first
		// call and an empty result on the second.
		activity.uGLThread.queueEvent(CommonUtils::GetClickedNotificationId); // as the engine asks, after its resume
		activity.uGLThread.queueEvent(CommonUtils::GetClickedNotificationId);
		List<String> calls = engineCalls();
		assertEquals("[CommonUtils.onGetClickedNotificationId(gift), CommonUtils.onGetClickedNotificationId()]",
				calls.subList(calls.size() - 2, calls.size()).toString());

		// The delete intent clears the stored lines, so the next push shows only its own text.
		n.deleteIntent.send();
		ShadowLooper.idleMainLooper();
		controller.pause();
		fcm("Third", "gift");
		assertEquals("[Third]", lines(only()));
		controller.resume();
	}

	@Test
	public void clearEmptiesInboxWithTheGameClosed() throws Exception {
		CommonUtils.addLocalNotification("{\"num\":2,\"nts\":[{\"content\":\"Build done\",\"time\":0},{\"content\":\"Troops back\",\"time\":100}]}");
		NotificationUtils.startLocalPushService();
		Intent started = shadowOf(activity).getNextStartedService();
		// The activity is destroyed before the service runs.
		controller.pause().stop().destroy();
		runService(started, 0);
		// Both local pushes end up in one notification, and dismissing it clears the inbox even
		// with the game closed.
		only().deleteIntent.send();
		ShadowLooper.idleMainLooper();
		fcm("Third", "gift");
		// Only the new push's text remains.
		assertEquals("[Third]", lines(only()));
	}

	@Test
	public void gcmRegistrationFollowsToken() {
		CommonUtils.setGCMRegisterSuccess("tok");
		ShadowLooper.idleMainLooper();
		// A non-empty token marks the app as registered on the server once the main looper has
		// run.
		assertTrue(GCMRegistrar.isRegisteredOnServer(activity));
		CommonUtils.setGCMRegisterSuccess("");
		ShadowLooper.idleMainLooper();
		// An empty token clears that mark.
		assertFalse(GCMRegistrar.isRegisteredOnServer(activity));
	}
}
