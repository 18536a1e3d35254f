/*
 * Checks the state right after launch. The activity is the static game activity, the Unity player
 * view sits in its game layout, startup flags and the language are written to shared preferences,
 * and Google billing is on.
 */
package com.minelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.minelor.engine.GameActivity;
import com.minelor.engine.UnityPlayerNativeActivity;
import com.minelor.engine.consts.GameConfig;
import com.minelor.engine.utils.data.DataUtils;

import org.junit.Test;

public class StartTest extends GameTestBase {
	@Test
	public void launcherShowsPlayerInGameLayoutWithSettingsAndBilling() {
		assertSame(activity, GameActivity.gameActivity);
		assertNotNull(UnityPlayerNativeActivity.UnityPlayerInstance);
		assertSame(activity.getGameLayout(), UnityPlayerNativeActivity.UnityPlayerInstance.getParent());

		SharedPreferences sp = DataUtils.getSharedPreferences();
		// With a false default, a missing key fails the same way as a stored false.
		assertTrue(sp.getBoolean("BUILD", false));
		assertTrue(sp.getBoolean("COMBAT", false));
		assertEquals("en", sp.getString(DataUtils.KEY_GAME_SET_LANGUAGE, null));

		assertTrue(GameConfig.isSupportGoogleBilling());
	}
}
