package com.minelor;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.gl.GL2JNILib;
import com.minelor.reignofwar.CustomGameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game as Android launches it, then plays the engine's first call, GL2JNILib.createView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected ActivityController<CustomGameActivity> controller;
	protected CustomGameActivity activity;

	@Before
	public void startGame() {
		ShadowLog.clear();
		// the connectivity probes ask this machine, where nothing listens on port 9
		RuntimeEnvironment.getApplication().getSharedPreferences(DataUtils.SP_KEY, Context.MODE_PRIVATE).edit()
				.putString(GameActivity.KEY_GOOGLE_PROBE_URL, probeUrl())
				.putString(GameActivity.KEY_GATEWAY_PROBE_URL, probeUrl()).commit();
		controller = Robolectric.buildActivity(CustomGameActivity.class).setup();
		activity = controller.get();
		GL2JNILib.createView();
		ShadowLooper.idleMainLooper();
		// the first start is a new version: let its unzip end before the test goes on
		unzipLog();
	}

	/** Where the connectivity probes go. */
	protected String probeUrl() {
		return "http://localhost:9/";
	}

	@After
	public void stopGame() {
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		drainGL();
	}

	/** Runs the main looper until the running unzip has ended; what the game handler was told of it. */
	protected static List<String> unzipLog() {
		List<String> log = new ArrayList<String>();
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			log.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameActivity")) {
				if (item.msg.startsWith("unzip")) {
					log.add(item.msg);
				}
			}
			if (log.contains("unzip done") || log.contains("unzip failed")) {
				return log;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError(log);
	}

	/** Runs the main looper, then waits until the engine's thread has run what was queued. */
	protected static void drainGL() {
		ShadowLooper.idleMainLooper();
		final CountDownLatch done = new CountDownLatch(1);
		GameActivity.gameActivity.uGLThread.queueEvent(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			assertTrue(done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** What reached the engine's stand-in library, in order. */
	protected static List<String> engineCalls() {
		drainGL();
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** Waits until what reached the engine contains call. */
	protected static boolean waitForEngineCall(String call) {
		for (int i = 0; i < 100; i++) {
			if (engineCalls().contains(call)) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		Log.e("GameTestBase", "engine calls: " + engineCalls());
		return false;
	}
}
