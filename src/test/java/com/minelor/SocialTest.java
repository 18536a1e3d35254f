/*
 * Checks that the game's social, help, analytics and crash-report calls reach the right SDK
 * methods, using SDK classes that keep static lists of the calls they get, plus a response queue
 * for graph requests. Each test starts from empty lists, no access token and a showable invite
 * dialog, so it can compare whole lists or index them from zero. Facebook results are read back
 * from the messages sent to UnityPlayer: the JSON after a marker is turned into a short "ACTION
 * error result [params]" string. A test logs in by setting an access token and then calls the
 * login callback by hand, in that order.
 */
package com.minelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.helpshift.Core;
import com.minelor.GamePlatformExt.ResUtil;
import com.helpshift.support.Support;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.socail.FacebookInterface;
import com.mobileapptracker.MobileAppTracker;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;
import com.wizzo.sdk.WizzoTracker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;

public class SocialTest extends GameTestBase {
	@Before
	public void clearRecords() {
		UnityPlayer.messages.clear();
		LoginManager.calls.clear();
		GraphRequest.reset();
		AccessToken.setCurrentAccessToken(null);
		AppInviteDialog.showable = true;
		// Every list is emptied here. showable is reset too, because one test turns it off partway
		// through.
		for (List<?> l : Arrays.<List<?>>asList(AppInviteDialog.shown, GameRequestDialog.shown, ShareDialog.shown, Core.calls, Support.calls,
				FlurryAgent.calls, MobileAppTracker.calls, AppsFlyerLib.calls, WizzoTracker.calls, AppEventsLogger.calls,
				AdWordsConversionReporter.calls, MobclickAgent.calls, CrashReport.calls, BuglyLog.calls)) {
			l.clear();
		}
	}

	/** What reached the game from Facebook, each as "ACTION error result [params]". */
	private static List<String> fb() throws Exception {
		// Idling the main looper first runs any posted tasks, so their messages are already in the
		// list when it is read.
		ShadowLooper.idleMainLooper();
		List<String> r = new ArrayList<String>();
		for (String m : UnityPlayer.messages) {
			// The JSON starts right after the marker "FB_RESULT+++++", which is 14 characters
			// long, hence the +14.
			JSONObject j = new JSONObject(m.substring(m.indexOf("FB_RESULT+++++") + 14));
			// substring(9) drops the first nine characters of the action. Params are added only
			// when they are not JSON null, so a login gives "LOGIN 0 null".
			r.add(j.getString("action").substring(9) + " " + j.getInt("error") + " " + j.get("result") + (j.isNull("params") ? "" : " " + j.get("params")));
		}
		// Clearing makes each call return only what arrived since the previous call.
		UnityPlayer.messages.clear();
		return r;
	}

	private static String lastLogin() {
		// Returns the newest recorded login call and throws if none was recorded.
		return LoginManager.calls.get(LoginManager.calls.size() - 1);
	}

	private static void logIn(String... permissions) {
		// The token "t1" carries exactly these permissions, which checkPermission and
		// getAccessToken then read.
		AccessToken.setCurrentAccessToken(new AccessToken("t1", Arrays.asList(permissions)));
	}

	@Test
	public void facebookLoginSessionAndLogout() throws Exception {
		FacebookInterface.initFacebookSdk();
		assertEquals("sdkInitialize(context)", ShadowLog.getLogsForTag("FacebookSdk").get(0).msg);
		assertFalse(FacebookInterface.checkLogin());
		assertNull(FacebookInterface.getAccessToken());
		FacebookInterface.getUserInfo();
		// With no token set, getUserInfo reports error 2 and makes no graph request.
		assertEquals("[GET_USER_INFO 2 null]", fb().toString());

		FacebookInterface.login(false);
		assertEquals("logInWithReadPermissions(context, [email, user_friends])", lastLogin());
		LoginManager.getInstance().getCallback().onCancel();
		logIn("email");
		LoginManager.getInstance().getCallback().onSuccess(null);
		// The cancel gives LOGIN 1. The success, after the token is set, gives LOGIN 0.
		assertEquals("[LOGIN 1 null, LOGIN 0 null]", fb().toString());
		assertEquals("t1", FacebookInterface.getAccessToken());
		assertTrue(FacebookInterface.checkPermission("email"));
		assertFalse(FacebookInterface.checkPermission("user_friends"));

		FacebookInterface.switchuser(true);
		// Entries 3 to 6 are the calls switchuser made, after the three recorded by the earlier
		// login.
		assertEquals("[logOut(), setLoginBehavior(NATIVE_ONLY), registerCallback(), logInWithPublishPermissions(context, [publish_actions])]",
				LoginManager.calls.subList(3, 7).toString());
		logIn("email", "publish_actions");
		// A queued response is what the next executeAsync gets. Here the successful switch issues
		// a user-info request that consumes it, which is why two results arrive.
		GraphRequest.queueResponse(new GraphResponse("{\"id\":\"9\"}", null));
		LoginManager.getInstance().getCallback().onSuccess(null);
		assertEquals("[SWITCHUSER 0 null, GET_USER_INFO 0 {\"id\":\"9\"}]", fb().toString());
		assertEquals("executeAsync(me, GET, Bundle[{fields=id,name,gender,email,picture}])", GraphRequest.requests.get(0));

		FacebookInterface.logout();
		assertFalse(FacebookInterface.checkLogin());
		// Logout sends nothing to the game.
		assertEquals("[]", fb().toString());
	}

	@Test
	public void facebookGraphRequestsFriendsAndStory() throws Exception {
		logIn("email");
		Bundle p = new Bundle();
		p.putString("score", "10");
		// Only one response is queued: the POST gets it, and the following GET reports error 4
		// with a null result.
		GraphRequest.queueResponse(new GraphResponse("{\"success\":true}", null));
		FacebookInterface.executeGraphRequest("me/scores", p, "POST");
		FacebookInterface.executeGraphRequest("me/scores", p, "GET");
		assertEquals("[EXECUTE_GRAPH_REQUEST 0 {\"success\":true}, EXECUTE_GRAPH_REQUEST 4 null]", fb().toString());
		assertEquals("executeAsync(me/scores, POST, Bundle[{score=10}])", GraphRequest.requests.get(0));

		FacebookInterface.getFriendsInGame();
		// Without user_friends, getFriendsInGame first asks for it. The friends result arrives
		// only after that login succeeds.
		assertEquals("logInWithReadPermissions(context, [user_friends])", lastLogin());
		logIn("email", "user_friends");
		GraphRequest.queueResponse(new GraphResponse("{\"data\":[]}", null));
		LoginManager.getInstance().getCallback().onSuccess(null);
		assertEquals("[GET_FRIENDS_IN_GAME 0 {\"data\":[]}]", fb().toString());

		GraphRequest.queueResponse(new GraphResponse("{\"id\":\"s1\"}", null));
		FacebookInterface.shareStory("me/game:defeat", "enemy", "Orc \"King\"", "POST", new JSONObject("{\"k\":1}"));
		assertEquals("[SHARE_STORY 0 {\"id\":\"s1\"} {\"k\":1}]", fb().toString());
		// The object value is written as escaped JSON with fb:explicitly_shared set to true. It is
		// the fourth request recorded in this test.
		assertEquals("executeAsync(me/game:defeat, POST, Bundle[{graphObject={\"enemy\":\"Orc \\\"King\\\"\",\"fb:explicitly_shared\":\"true\"}}])",
				GraphRequest.requests.get(3));
	}

	@Test
	public void facebookDialogsPermissionsAndActivityResults() throws Exception {
		FacebookInterface.inviteFriends(null, null);
		FacebookInterface.sendGameRequest("a", "send", "o1", "Help", "Title");
		AppInviteDialog.showable = false;
		FacebookInterface.inviteFriends("http://localhost/app", null); // a device that can't show it
		AppInviteDialog.showable = true;
		// Inviting with a null link gives 3, a game request while logged out gives 2, and an
		// invite dialog that can't be shown gives 4. None of these shows the request dialog.
		assertEquals("[INVITE_FRIENDS 3 null, SEND_GAME_REQUEST 2 null, INVITE_FRIENDS 4 null]", fb().toString());
		assertTrue(GameRequestDialog.shown.isEmpty());

		FacebookInterface.inviteFriends("http://localhost/app", null);
		Bundle data = new Bundle();
		data.putString("didComplete", "true");
		// Calling the dialogs' static callbacks stands for the user finishing each dialog.
		AppInviteDialog.callback.onSuccess(new AppInviteDialog.Result(data));
		logIn("email");
		FacebookInterface.sendGameRequest("a,b", "askfor", "o1", "Help", "Title");
		assertEquals("GameRequestContent(a,b, ASKFOR, o1, Title, Help)", GameRequestDialog.shown.get(0).toString());
		GameRequestDialog.callback.onSuccess(new GameRequestDialog.Result("123", Arrays.asList("a", "b")));
		Bundle link = new Bundle();
		link.putString(FacebookInterface.FB_STR_URL, "http://localhost/app");
		link.putString(FacebookInterface.FB_STR_IMAGE, "http://localhost/i.png");
		link.putString(FacebookInterface.FB_STR_CAPTION, "Join");
		FacebookInterface.share(FacebookInterface.FB_SHARE_LINKS, link);
		ShareDialog.callback.onSuccess(new Sharer.Result("p1"));
		// Sharing with "photos" reports SHARE 3 and shows no second dialog.
		FacebookInterface.share("photos", link);
		assertEquals("[INVITE_FRIENDS 0 {\"didComplete\":\"true\"}, SEND_GAME_REQUEST 0 {\"ID\":\"123\",\"TO\":\"a,b\"}, SHARE 0 p1, SHARE 3 null]",
				fb().toString());
		assertEquals("ShareLinkContent(null, null, http://localhost/app, Join, http://localhost/i.png)", ShareDialog.shown.get(0).toString());

		FacebookInterface.grantPermission("email");
		// A permission the token already holds is reported as granted (0) without any login. A
		// missing one starts a publish login, and cancelling that reports 1.
		assertTrue(LoginManager.calls.isEmpty());
		FacebookInterface.grantPermission("publish_actions");
		assertEquals("logInWithPublishPermissions(context, [publish_actions])", lastLogin());
		LoginManager.getInstance().getCallback().onCancel();
		assertEquals("[GRANT_PERMISSION 0 email, GRANT_PERMISSION 1 publish_actions]", fb().toString());

		activity.startActivityForResult(new Intent("com.facebook.LOGIN"), 64206);
		shadowOf(activity).receiveResult(new Intent("com.facebook.LOGIN"), Activity.RESULT_OK, new Intent());
		// The result is passed on to the Facebook callback manager, which logs the request code
		// first and then -1, which is RESULT_OK.
		assertTrue(ShadowLog.getLogsForTag("CallbackManager").get(0).msg.startsWith("onActivityResult(64206, -1, "));
	}

	@Test
	public void helpshiftScreensAndContactParams() {
		CommonUtils.ShowFAQSection(12);
		CommonUtils.ShowSingleFAQ(34);
		// Parameters are "key|#|value" pairs. The hs_tags value is split on commas, and the
		// trailing empty value for note is kept as "".
		CommonUtils.SetContactParam("hs_tags|#|vip,pay|#|server|#|s1|#|note|#|");
		CommonUtils.ContactUs("userid|#|42|#|username|#|Bob|#|vip_level|#|2|#|feed_back|#|1");
		ShadowLooper.idleMainLooper();
		assertEquals("[showFAQSection(context, 12), showSingleFAQ(context, 34)]", Support.calls.subList(0, 2).toString());
		assertTrue(Support.calls.get(2).startsWith("showConversation(context, "));
		assertEquals("[login(42, Bob, ), setNameAndEmail(Bob, )]", Core.calls.toString());
		// With userid and username, Core gets a login and a name, and this call, with vip_level 2
		// and feed_back 1, always allows contact.
		assertEquals(Support.EnableContactUs.ALWAYS, Support.lastConfig.get("enableContactUs"));
		Map<?, ?> meta = (Map<?, ?>) Support.lastConfig.get("hs-custom-metadata");
		assertArrayEquals(new String[] { "vip", "pay" }, (String[]) meta.get("hs-tags"));
		assertEquals("s1", meta.get("server"));
		assertEquals("", meta.get("note"));

		CommonUtils.ContactUs("publish_id|#|9|#|feed_back|#|1");
		CommonUtils.ContactUs("vip_level|#|0");
		ShadowLooper.idleMainLooper();
		assertTrue(Support.calls.get(3).startsWith("showSingleFAQ(context, 9, "));
		assertTrue(Support.calls.get(4).startsWith("showFAQs(context, "));
		// publish_id 9 opens that single FAQ. The vip_level 0 call shows the FAQ list and allows
		// contact only after viewing FAQs.
		assertEquals(Support.EnableContactUs.AFTER_VIEWING_FAQS, Support.lastConfig.get("enableContactUs"));
	}

	@Test
	public void flurryErrorGoesInPiecesOf150() {
		String msg = "";
		// Builds 270 characters: ten "lineN;" of 6 characters and thirty of 7.
		for (int i = 0; i < 40; i++) {
			msg += "line" + i + ";";
		}
		CommonUtils.addFlurryError("E1", msg, "LuaError");
		ShadowLooper.idleMainLooper();
		String all = "";
		for (String c : FlurryAgent.calls) {
			// "onError(E1, " is 12 characters and ", LuaError)" is 11, so this cuts out just the
			// piece.
			String piece = c.substring(12, c.length() - 11); // onError(E1, <piece>, LuaError)
			assertTrue(piece.length() <= 150);
			all += piece;
		}
		// Ceiling division: for example 330 characters give (330+149)/150 = 3 calls.
		assertEquals((all.length() + 149) / 150, FlurryAgent.calls.size());
		// Joined back in order, the pieces end with the locale prefix and then the whole message.
		assertTrue(all.endsWith(",locale:en:~!@:" + msg));
	}

	@Test
	public void fbEventTrackingSendsLevelToMatAndOthersToFlurryOutsideChina() throws Exception {
		CommonUtils.customParam = "";
		CommonUtils.FBEventTracking("EVENT_NAME_ACHIEVED_LEVEL,5");
		// A level event goes to the tracker as levelup_main.
		assertEquals("[measureAction(levelup_main)]", MobileAppTracker.calls.toString());
		CommonUtils.FBEventTracking("GAME_START");
		assertTrue(FlurryAgent.calls.get(0).startsWith("logEvent(GAME_START, {"));
		assertTrue(FlurryAgent.calls.get(0).contains("device_type=1_GOOGLE_"));
		String p = "";
		for (int i = 0; i < 200; i++) {
			p += i % 10;
		}
		CommonUtils.customParam = p;
		CommonUtils.FBEventTracking("UNZIP_FAILED");
		// The 200-character parameter is split into 150 and 50. Each part goes out as its own
		// event, with its index added to the name and the key.
		assertEquals("logEvent(UNZIP_FAILED0, {custom0=" + p.substring(0, 150) + "})", FlurryAgent.calls.get(1));
		assertEquals("logEvent(UNZIP_FAILED1, {custom1=" + p.substring(150) + "})", FlurryAgent.calls.get(2));
		// The custom parameter is cleared once it has been sent.
		assertEquals("", CommonUtils.customParam);

		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.CHINA);
		try {
			CommonUtils.FBEventTracking("GAME_START");
		} finally {
			// The default locale is restored in finally so that later tests don't run as China.
			Locale.setDefault(locale);
		}
		// Under the China locale no Flurry event is sent, so the count stays at the three from
		// before.
		assertEquals(3, FlurryAgent.calls.size());
	}

	@Test
	public void sdkEventsReachTheirTrackers() {
		// The two Wizzo names give the two Wizzo calls, event and then trackEvent, in loop order.
		for (String sdk : new String[] { "appsflyer", "wizzoTrack", "WIZZO", "google", "umeng" }) {
			CommonUtils.SDKTrackEventAPI(sdk, "t", "k", "v");
		}
		CommonUtils.SDKTrackEventAPI("facebook", "custom", "tutorial", "3");
		CommonUtils.SDKTrackEventAPI("facebook", "iap", "buy", "4.99");
		CommonUtils.SDKTrackEventAPI("appsflyer", "t", "k", null);
		CommonUtils.TrackingAssert("assert_x", "p");
		ShadowLooper.idleMainLooper();
		// The appsflyer call with a null value adds no entry, so only one call is recorded.
		assertEquals("[trackEvent(context, k, {t=v})]", AppsFlyerLib.calls.toString());
		assertEquals("[event(context, t, k, v), trackEvent(context, t, k, v)]", WizzoTracker.calls.toString());
		assertEquals("[reportWithConversionId(context, k, t, v, true)]", AdWordsConversionReporter.calls.toString());
		assertEquals("[onEvent(context, k, v)]", MobclickAgent.calls.toString());
		// Only the last three logger entries are compared.
		assertEquals("[logEvent(tutorial, Bundle[{value=3}]), logPurchase(4.99, USD), logEvent(assert_x, null)]",
				AppEventsLogger.calls.subList(AppEventsLogger.calls.size() - 3, AppEventsLogger.calls.size()).toString());
	}

	@Test
	public void eventNamesAndPricesOfTheSkus() {
		// The checks index the six names, so the resource array must hold at most six SKUs.
		String[] skus = activity.getResources().getStringArray(ResUtil.getArrayId(activity, "inapp_skus"));
		String[] names = { "IAP0.99", "IAP4.99", "IAP9.99", "IAP19.99", "IAP49.99", "IAP99.99" };
		double[] prices = { 0.99, 4.99, 9.99, 19.99, 49.99, 99.99 };
		for (int i = 0; i < skus.length; i++) {
			assertEquals(names[i], CommonUtils.getEventName(skus[i]));
			assertEquals(prices[i], CommonUtils.getEventPrice(skus[i]), 0);
		}
		assertEquals("IAP1.99", CommonUtils.getEventName("gold_1.99"));
		// A SKU with no price in its name still gets a price of 0.0005, not zero.
		assertEquals(0.0005, CommonUtils.getEventPrice("gold"), 0);
	}

	@Test
	public void crashReportsTagsUserDataAndLuaTraceback() {
		CommonUtils.SetCrashReportTagId(3);
		CommonUtils.SetCrashReportUserData("server", "s1");
		CommonUtils.SetCrashReportUserId("u42");
		CommonUtils.JCustomLog("entered battle");
		// Expected from this traceback: folders are cut from file names, the [C] frame and the
		// blank line are dropped, and each remaining frame becomes a Lua.um(file:line) stack
		// element.
		CommonUtils.PostCatchedException("scripts/ui/goblin.lua:12: attempt to index nil\nstack traceback:\n\t[C]: in function 'error'\n"
				+ "\tscripts/ui/goblin.lua:12: in function 'update'\n\n\tscripts/main.lua:40: in main chunk");
		assertEquals("[setUserSceneTag(context, 3), putUserData(context, server, s1), setUserId(u42), postCatchedException(goblin.lua)]",
				CrashReport.calls.toString());
		assertEquals("[d(, entered battle)]", BuglyLog.calls.toString());
		assertEquals("goblin.lua:12: attempt to index nil", CrashReport.lastPosted.getMessage());
		assertEquals("[Lua.um(goblin.lua:12), Lua.um(main.lua:40)]", Arrays.toString(CrashReport.lastPosted.getStackTrace()));
	}
}
