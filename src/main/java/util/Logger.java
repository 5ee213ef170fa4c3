/*
 * Logging entry points with empty bodies, so every call does nothing. logException only forwards
 * the exception message to logInfo.
 */
package util;

import android.os.Bundle;

/** Not implemented. */
public class Logger {
	static {
		new Logger();
	}

	public static void logException(Exception e) {
		logInfo("exception", e.getMessage());
	}

	public static void logInfo(String type, String msg) { }
	public static void logEvent(String category, String action, String msg) {}
	public static void logEventWithParams(String event, Bundle params, String msg) {}
	public static void logMessage(String msg) { }
}
