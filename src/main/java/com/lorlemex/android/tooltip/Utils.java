package com.lorlemex.android.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.util.Log;

/**
 * Miscellaneous utilities
 */
final class Utils {
	
	private Utils() {
		// Does nothing
	}
	
	/**
	 * Check if two objects are equals
	 */
	static boolean equals(Object a, Object b) {
		// Two nulls count as equal; a null first argument never calls equals on the second.
		return a == null ? b == null : a.equals(b);
	}
	
	/**
	 * Extract the Activity from a Context.
	 * @return The Activity or null if none was found.
	 */
	static Activity getActivity(Context ctx) {
		if(ctx == null) {
			return null;
		} else if(ctx instanceof Activity) {
			return (Activity) ctx;
		} else if(ctx instanceof ContextWrapper) {
			// Wrappers such as ContextThemeWrapper are unwrapped one base context at a time until
			// an Activity or a non-wrapper context is reached.
			return getActivity(((ContextWrapper) ctx).getBaseContext());
		} else {
			return null;
		}
	}
	
	/**
	 * Log a message if dbg is true, at the level given by severity
	 * (debug, info, warn or error; verbose for any other value).
	 * @param tag Same as tag in Log.println.
	 * @param severity Same as priority in Log.println.
	 * @param format Format of the message to output.
	 * @param args Optional argument to embed in the message.
	 */
	static void log(String tag, int severity, String format, Object... args) {
		// Formatting is skipped entirely when debugging is off, so a malformed format string only
		// throws while Tooltip.dbg is true.
		if(Tooltip.dbg) {
			switch(severity) {
				case Log.DEBUG:
					Log.d(tag, String.format(format, args));
					break;
				case Log.INFO:
					Log.i(tag, String.format(format, args));
					break;
				case Log.WARN:
					Log.w(tag, String.format(format, args));
					break;
				case Log.ERROR:
					Log.e(tag, String.format(format, args));
					break;
				default:
					Log.v(tag, String.format(format, args));
					break;
			}
		}
	}

	/**
	 * Check if destRect contains src after shrinking each side of src by the number of pixels specified
	 */
	static boolean rectContainsRectWithTolerance(Rect destRect, Rect src, int tolerance) {
		// A positive tolerance shrinks src, so a src overlapping destRect by up to that many
		// pixels on each side still passes; for example src 0..100 with tolerance 5 is tested as
		// 5..95.
		return destRect.contains(
				src.left + tolerance,
				src.top + tolerance,
				src.right - tolerance,
				src.bottom - tolerance
		);
	}
}
