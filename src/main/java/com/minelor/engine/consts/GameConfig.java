package com.minelor.engine.consts;

/**
 * This build's channel and whether Google billing answered that it is supported.
 */
public class GameConfig {
	private static volatile boolean supportGoogleBilling = false;

	public static String getPlatformChannel() {
		return PlatformChannel.gp_android;
	}

	public static boolean isSupportGoogleBilling() {
		return supportGoogleBilling;
	}

	public static void setSupportGoogleBilling(boolean support) {
		supportGoogleBilling = support;
	}
}
