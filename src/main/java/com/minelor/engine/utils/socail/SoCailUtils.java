package com.minelor.engine.utils.socail;

import android.os.Bundle;

import com.minelor.engine.utils.system.DebugUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each Facebook outcome to the game as "FB_RESULT+++++{json}", the json holding action,
 * error, result (a string, a JSON object for a Bundle, or null) and params (or null).
 */
public class SoCailUtils {
	private static final String TAG = "SoCailUtils";

	public static void FB_HandleFacebookResult(String action, int error, Object result, JSONObject appParams) {
		JSONObject json = new JSONObject();
		try {
			json.put("action", action);
			json.put("error", error);
			if (result instanceof Bundle) {
				Bundle bundle = (Bundle) result;
				JSONObject data = new JSONObject();
				for (String key : bundle.keySet()) {
					data.put(key, String.valueOf(bundle.get(key)));
				}
				json.put("result", data);
			} else {
				json.put("result", result == null ? JSONObject.NULL : result.toString());
			}
			json.put("params", appParams == null ? JSONObject.NULL : appParams);
		} catch (JSONException e) {
			FB_Exception("FB_HandleFacebookResult", e);
		}
		DebugUtil.LogDebug(TAG, "FB_RESULT " + json.toString());
		UnityPlayer.UnitySendMessage("swf2D", "OnCommandFromJava", "FB_RESULT+++++" + json.toString());
	}

	public static void FB_Exception(String msg, Exception e) {
		DebugUtil.LogErr(TAG, msg);
		DebugUtil.LogException(TAG, e);
	}
}
