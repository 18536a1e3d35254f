/*
 * Checks, on the game started by the base class, that Android events and game calls reach the
 * engine in the expected form: connectivity probe results, lifecycle and key order, GL paths,
 * accelerometer and resource calls, extra touches after a cancel, and restart handling. probeUrl
 * runs twice during each start, first for the Google probe and then for the gateway probe. For the
 * two probe tests it starts loopback servers, and the tests then wait for the answers through
 * static statuses on GameActivity. Most checks read the engine call log through engineCalls, which
 * first lets the GL thread run what was queued.
 */
package com.minelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.flurry.android.FlurryAgent;
import com.minelor.engine.GameActivity;
import com.minelor.engine.UnityPlayerNativeActivity;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.gl.GL2JNILib;
import com.minelor.engine.utils.system.DeviceInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngineBridgeTest extends GameTestBase {
	/**
	 * Lets probeUrl see which test is starting, since it runs from the base class's setup before
	 * the test body.
	 */
	@Rule
	public TestName name = new TestName();
	/**
	 * Created on the first probeUrl call of a probe test and reused for the second, so both probe
	 * URLs point at one port.
	 */
	private HttpServer server;
	/**
	 * Bound with a backlog of one and never accepted, so a probe that connects to it waits without
	 * any reply.
	 */
	private ServerSocket silent;
	/**
	 * JUnit makes a new instance per test, so this starts at zero each time: the first call yields
	 * the Google URL, the second the gateway URL.
	 */
	private int probes;

	/**
	 * The probes tests ask local servers. probesReportAnswers: 200 for the first probe (Google), 404 for the
	 * second. probesRunSideBySide: Google takes the connection and never answers, GateWay answers 200.
	 */
	@Override
	protected String probeUrl() {
		// Cleared on every call so statuses left by an earlier test cannot satisfy waitForProbes
		// before the new probes finish.
		GameActivity.googleStatus = GameActivity.gatewayStatus = 0;
		boolean sideBySide = name.getMethodName().equals("probesRunSideBySide");
		if (!sideBySide && !name.getMethodName().equals("probesReportAnswers")) {
			return super.probeUrl();
		}
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			server.createContext("/", ex -> {
				// Only the path /ok gets 200 and any other path gets 404; the length -1 sends the
				// headers with no body.
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
				ex.close();
			});
			server.start();
		}
		// In probesReportAnswers the Google probe gets /ok and the gateway probe /gateway, so they
		// answer 200 and 404; in probesRunSideBySide Google goes to the silent socket and the
		// gateway to /ok.
		if (probes++ == 0) {
			return "http://127.0.0.1:" + (sideBySide ? silent.getLocalPort() + "/" : server.getAddress().getPort() + "/ok");
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + (sideBySide ? "/ok" : "/gateway");
	}

	private static void waitForProbes(int google, int gateway) throws InterruptedException {
		// Polls every 50 ms for at most 200 rounds, about ten seconds, until both statuses match.
		for (int i = 0; i < 200 && (GameActivity.googleStatus != google || GameActivity.gatewayStatus != gateway); i++) {
			Thread.sleep(50);
		}
		assertEquals(google + "/" + gateway, GameActivity.googleStatus + "/" + GameActivity.gatewayStatus);
	}

	@Test
	public void probesReportAnswers() throws Exception {
		// A 200 answer shows up as status 3, while the 404 shows as 404 itself.
		waitForProbes(3, 404);
		server.stop(0);
		CommonUtils.customParam = ""; // else the event carries a pending custom text instead
		CommonUtils.FBEventTracking("enter_city,1");
		// The Flurry event carries both statuses inside its device_type value.
		assertTrue(FlurryAgent.calls.toString().contains("device_type=1_GOOGLE_3_GATEWAY_404"));
	}

	@Test
	public void probesRunSideBySide() throws Exception {
		// The gateway already holds 3 while Google is still at 2, so the gateway probe finished
		// without waiting for the Google one.
		waitForProbes(2, 3);
		silent.close(); // the waiting probe's connection is reset
		server.stop(0);
		// Once its connection is gone the Google probe ends at 4.
		waitForProbes(4, 3);
	}

	@Test
	public void probesWithoutAnswerReport4() throws Exception {
		// The base URL points at port 9 on this machine, where nothing listens, so both probes end
		// at 4.
		waitForProbes(4, 4);
	}

	private static List<String> touches() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			if (item.msg.startsWith("onTouchEvent")) {
				// Keeps only the digits of each touch log message.
				out.add(item.msg.replaceAll("\\D", ""));
			}
		}
		return out;
	}

	@Test
	public void lifecycleReachesEngineInOrderOnGLThread() {
		// Drains calls queued during startup before the log is cleared, so none of them land in
		// the list checked below.
		engineCalls();
		ShadowLog.clear();
		// Pausing yields disconnectChat before callLuaOnPause, and resuming yields
		// callLuaOnResume.
		controller.pause().resume();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		CommonUtils.onLuaLogicPause();
		CommonUtils.onDialogDismissed(7);
		CommonUtils.purge();
		// engineCalls waits for the GL thread, so this is the order the engine thread ran the
		// calls in.
		assertEquals(Arrays.asList("CommonUtils.disconnectChat()", "CommonUtils.callLuaOnPause()", "CommonUtils.callLuaOnResume()",
				"CommonUtils.backKeyPressed()", "CommonUtils.callLuaLogicOnPause()", "CommonUtils.dialogDismissed(7)",
				"CommonUtils.releaseJNI()"), engineCalls());
	}

	@Test
	public void glBridgePathsSensorResourceSettings() throws Exception {
		// The %s slot holds the obb path: it is empty while no obb file exists, and holds the obb
		// path plus "!/minelor/app" once the file does.
		String paths = DeviceInfo.getAppPath() + ", " + DeviceInfo.getDocPath() + ", %s, " + DeviceInfo.getLogPath() + ")";
		GL2JNILib.setupPaths();
		// The name is built from the app version code and the package, as
		// main.<versionCode>.com.minelor.reignofwar.obb.
		File obb = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/Android/obb/com.minelor.reignofwar/main."
				+ activity.getAppVersionCode() + ".com.minelor.reignofwar.obb");
		obb.getParentFile().mkdirs();
		obb.createNewFile();
		GL2JNILib.setupPaths();
		List<String> calls = engineCalls();
		assertTrue(calls.contains("GL2JNILib.setPaths(" + String.format(paths, "")));
		assertTrue(calls.contains("GL2JNILib.setPaths(" + String.format(paths, obb.getPath() + "!/minelor/app")));

		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager ssm = shadowOf(sm);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		ssm.addSensor(sensor);
		GL2JNILib.enableAccelerometer(true, 50);
		SensorEvent event = SensorEventBuilder.newBuilder(sensor, new float[] { 1f, 2.5f, -9.75f }).build();
		ssm.sendSensorEventToListeners(event);
		// The three float values reach the engine formatted as 1, 2.5 and -9.75.
		assertTrue(engineCalls().contains("GL2JNILib.accelerometerEvent(1, 2.5, -9.75)"));
		// After disabling, events are no longer forwarded, so the changed first value 4 never
		// reaches the engine.
		GL2JNILib.enableAccelerometer(false, 0);
		event.values[0] = 4f;
		ssm.sendSensorEventToListeners(event);
		assertFalse(engineCalls().toString().contains("accelerometerEvent(4"));

		byte[] expected = Files.readAllBytes(new File(getClass().getResource("/robolectric.properties").toURI()).toPath());
		// A path starting with ./ is read from the test classpath and returned byte for byte; a
		// missing file gives null.
		assertArrayEquals(expected, GL2JNILib.getResource("./robolectric.properties"));
		assertNull(GL2JNILib.getResource("./none.properties"));

		GL2JNILib.setViewSettings(24, 8, 8, 4, 1);
		assertArrayEquals(new int[] { 24, 8, 8, 4, 1 }, new int[] { GL2JNILib.mPixelSize, GL2JNILib.mDepthSize, GL2JNILib.mStencilSize,
				GL2JNILib.mCSAA, GL2JNILib.mDepthNonLinear });
	}

	@Test
	public void cancelIsFollowedByCleanSequenceOnlyWhenEnabled() {
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0);
		UnityPlayerNativeActivity.UnityPlayerInstance.dispatchTouchEvent(cancel);
		// Without the clean event option a cancel produces one touch entry only.
		assertEquals(Arrays.asList("3"), touches());
		CommonUtils.EnableCleanEvent(true);
		try {
			ShadowLog.clear();
			UnityPlayerNativeActivity.UnityPlayerInstance.dispatchTouchEvent(cancel);
			// With the option on, the same cancel is followed by ten more touch entries in exactly
			// this order.
			assertEquals(Arrays.asList("3", "0", "261", "517", "773", "1029", "1030", "774", "518", "262", "1"), touches());
		} finally {
			// Turned off in finally so a failed assertion does not leave the option on; the last
			// check shows a cancel is back to one entry.
			CommonUtils.EnableCleanEvent(false);
		}
		ShadowLog.clear();
		UnityPlayerNativeActivity.UnityPlayerInstance.dispatchTouchEvent(cancel);
		assertEquals(Arrays.asList("3"), touches());
	}

	@Test
	public void gameRestartHoldsResultsBackAndResetsLayout() {
		CommonUtils.createWebview("<p>hi</p>", 1, 2, 30, 40);
		// Counted after the web view was added, so the restart must remove exactly one child.
		int views = activity.getGameLayout().getChildCount();
		GameActivity.sTextInputInited = true;
		CommonUtils.NotifyGameRestart();
		try {
			assertTrue(GameActivity.sGameRestart);
			assertFalse(GameActivity.sTextInputInited);
			assertEquals(views - 1, activity.getGameLayout().getChildCount());
			// A command result sent during the restart does not reach the engine.
			CommonUtils.OnExtCMDResult("ScanQRCode", "held");
			assertFalse(engineCalls().toString().contains("held"));
		} finally {
			CommonUtils.NotifyGameRestartEnd();
		}
		assertFalse(GameActivity.sGameRestart);
		CommonUtils.OnExtCMDResult("ScanQRCode", "sent");
		// After the restart ends, a result reaches the engine with GameUtils and OnExtCMDResult as
		// its first two arguments.
		assertTrue(engineCalls().contains("CommonUtils.OnExtCMDResultJNI(GameUtils, OnExtCMDResult, ScanQRCode, sent)"));
	}
}
