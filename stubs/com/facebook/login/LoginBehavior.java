// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): login behaviours.
package com.facebook.login;

public enum LoginBehavior { NATIVE_WITH_FALLBACK, NATIVE_ONLY }
