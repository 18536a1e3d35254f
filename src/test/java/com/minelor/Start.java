/*
 * Launches the game through the shared test base and makes a few utility calls the engine would
 * make, printing each result. It then prints what reached the engine, Unity and the billing log.
 * Nothing is asserted, so it fails only on an exception.
 */
package com.minelor;

import android.graphics.Bitmap;
import android.util.Log;

import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.common.PictureUtils;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.system.DeviceInfo;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Starts the program (README, Start): the game comes up as Android launches it, then the engine's
 * part is played and what comes back is printed.
 */
public class Start extends GameTestBase {
	@Test
	public void run() throws Exception {
		System.out.println("started: " + activity.getClass().getName() + ", engine thread: " + activity.uGLThread.getName());

		// The PNG is written under the document path, so the folder is made first. mkdirs returns
		// false for a folder that already exists, and that result is ignored.
		new File(DeviceInfo.getDocPath()).mkdirs();
		String png = DeviceInfo.getDocPath() + "/example.png";
		PictureUtils.SavePictureToFile(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888), png);
		System.out.println("ExtCMD(GetPictureSize, " + png + ") = " + CommonUtils.ExtCMD("GetPictureSize", png));
		System.out.println("getGameSetLanguageCode() = " + DataUtils.getGameSetLanguageCode());
		// Printing the language code on both sides of setLocale shows whether it changes the
		// stored game language.
		CommonUtils.setLocale("jp");
		System.out.println("after setLocale(jp): " + DataUtils.getGameSetLanguageCode());
		System.out.println("getAppVersion() = " + CommonUtils.getAppVersion());
		CommonUtils.GetClickedNotificationId();
		controller.pause().resume();

		System.out.println("reached the engine: " + engineCalls());
		System.out.println("reached Unity: " + UnityPlayer.messages);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Only these two tags are printed; all other log lines are skipped.
			if (item.tag.equals("BillingClient") || item.tag.equals("UnityPlayer")) {
				System.out.println("reached " + item.tag + ": " + item.msg);
			}
		}
	}
}
