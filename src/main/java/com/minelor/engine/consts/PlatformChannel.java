package com.minelor.engine.consts;

/**
 * The platform channels a build can be made for.
 */
public class PlatformChannel {
	public static final String gp_android = "gp_android";
}
