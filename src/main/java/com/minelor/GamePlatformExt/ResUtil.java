/*
 * Looks up resource ids by name in the context's own package through Resources.getIdentifier. Each
 * public method fixes the resource type and calls getResId. An unknown name gives 0, not an
 * exception, and callers pass that 0 straight on to their resource calls.
 */
package com.minelor.GamePlatformExt;

import android.content.Context;

/**
 * Resource ids looked up by name in the context's package.
 */
public class ResUtil {
	public static int getLayoutId(Context context, String name) {
		return getResId(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getResId(context, name, "id");
	}

	public static int getStringId(Context context, String name) {
		return getResId(context, name, "string");
	}

	public static int getDrawableId(Context context, String name) {
		return getResId(context, name, "drawable");
	}

	public static int getArrayId(Context context, String name) {
		return getResId(context, name, "array");
	}

	public static int getRawId(Context context, String name) {
		return getResId(context, name, "raw");
	}

	private static int getResId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
