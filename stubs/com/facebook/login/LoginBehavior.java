// Stand-in for the Facebook Android SDK (outside code, not served by any registry): login behaviours.
package com.facebook.login;

public enum LoginBehavior { NATIVE_WITH_FALLBACK, NATIVE_ONLY }
