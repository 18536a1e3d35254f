/*
 * Sends app events and purchases to the Facebook SDK through one logger. The logger is built from
 * the app context on first use, under a lock, and reused afterwards.
 */
package com.minelor.facebook;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookAppEventLogger {
	private static AppEventsLogger sLogger;

	private static synchronized AppEventsLogger getLogger() {
		if (sLogger == null) {
			sLogger = AppEventsLogger.newLogger(GameAppInfo.getAppContext());
		}
		return sLogger;
	}

	public static void logEvent(String eventName, Bundle params) {
		getLogger().logEvent(eventName, params);
	}

	public static void logPurchase(double amount) {
		// Purchases are always logged in US dollars; BigDecimal.valueOf keeps the double's decimal
		// text, so 4.99 stays 4.99.
		getLogger().logPurchase(BigDecimal.valueOf(amount), Currency.getInstance("USD"));
	}
}
